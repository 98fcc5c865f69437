/*
 * Base fragment that optionally wires a swipe-to-refresh layout and a progress bar, sets the
 * action bar title on resume, and forwards navigation and dialog requests to the host activity.
 * Subclasses assign swipeViewId and progressBarId, then pass their inflated view to setupSwipeView
 * and setupProgressBar. onResume then applies supportsSwipeToRefresh to whichever layout was
 * found. A refresh only shows the spinner for three seconds and then a toast.
 */
package uk.co.elvilia.androidapp.fragment;

import android.graphics.PorterDuff;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Vector;

import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.custom.MultiSwipeRefreshLayout;

public class Base extends Fragment  implements SwipeRefreshLayout.OnRefreshListener {

    protected static final String TAG = Base.class.getSimpleName();

    protected String mTitle;
    protected boolean mShowActionBarDropDownIcon;

    protected MultiSwipeRefreshLayout swipeView;
    protected int swipeViewId;

    protected int progressBarId;
    public ProgressBar progressBar;
    public Boolean supportsSwipeToRefresh = true;

    /********
     *
     * Life Cycle
     *
     ********/

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).setActionBarTitle(mTitle);
        Log.d(TAG, "fragment" + this.getClass().getSimpleName());
        // This is reapplied on every resume, so a subclass that changes supportsSwipeToRefresh
        // sees the change take effect when the fragment returns.
        enableSwipeToRefresh(supportsSwipeToRefresh);
    }


    /********
     *
     * SwipeRefreshLayout
     *
     ********/

    protected void setupSwipeView(View view) {

        Log.d(TAG, "setupSwipeView - " + Integer.toString(view.getId()));

        // swipeViewId must be set before this call. If no matching view exists, swipeView stays
        // null and the refresh methods below do nothing.
        swipeView = (MultiSwipeRefreshLayout) view.findViewById(swipeViewId);
        if (swipeView != null) {
            Log.d(TAG, "Has SwipeView");
            // Use this when using current activity as listener
            swipeView.setOnRefreshListener(this);
            swipeView.setColorSchemeColors(getResources().getColor(R.color.navigationBarColor));
            // Sets the pull distance, in pixels, that triggers a refresh.
            swipeView.setDistanceToTriggerSync(20);
            swipeView.setSize(SwipeRefreshLayout.DEFAULT);

            Log.d(TAG, "SwipeView initialized"+ Boolean.toString(swipeView.isEnabled()));
        }
    }

    public void enableSwipeToRefresh(Boolean enabled) {
        if (swipeView != null) {
            Log.d(TAG, "enableSwipeToRefresh");
            swipeView.setEnabled(enabled);
        }
    }


    public MultiSwipeRefreshLayout getSwipeRefreshLayout()  {
        return swipeView;
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "OnRefresh");

        if (swipeView != null) {
            // No data is reloaded here; the spinner is only shown and then cleared by the task
            // posted for 3000 ms.
            swipeView.setRefreshing(true);
            swipeView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "postDelayed");
                    swipeView.setRefreshing(false);
                    // The fragment may have detached within those 3 seconds; then no toast shows.
                    if (getActivity() == null) return;
                    Toast.makeText(getActivity().getApplicationContext(), "city list refreshed", Toast.LENGTH_SHORT).show();
                }
            }, 3000);
        }
    }



    /********
     *
     * ProgressBar
     *
     ********/

    protected void setupProgressBar(View view) {

        Log.d(TAG, "setupProgressBar - " + Integer.toString(view.getId()));

        // This follows the same contract as setupSwipeView: progressBarId is set first, and a
        // missing bar leaves progressBar null.
        progressBar = (ProgressBar) view.findViewById(progressBarId);

        if (progressBar != null && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPerformanceBackground), PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns an empty array here; subclasses may override it.
     */
    public String[] getResourcesToUpdate() {
        return new String[0];
    }


    /********
     *
     * Helper Methods
     *
     ********/

    protected void startFilmInfoActivity(int filmId) {
        ((uk.co.elvilia.androidapp.activity.Base) getActivity()).startFilmInfoActivity(filmId);
    }

    /**
     * These helpers cast the host to the activity Base class and delegate to it, so they need the
     * fragment to be attached to such an activity.
     */
    protected void startFilmTrailerActivity(String url) {
        ((uk.co.elvilia.androidapp.activity.Base) getActivity()).startFilmTrailerActivity(url);
    }

    protected void startBookingActivity(String performanceId, Integer cinemaId, Integer filmId, boolean isPremiere) {
        ((uk.co.elvilia.androidapp.activity.Base) getActivity()).startBookingActivity(performanceId, cinemaId, filmId, isPremiere);
    }

    protected void openDialog(Vector<String> attributes) {
        ((uk.co.elvilia.androidapp.activity.Base) getActivity()).openDialog(attributes);
    }

    public void showAlert(int resId) {
        ((uk.co.elvilia.androidapp.activity.Base) getActivity()).showAlert(resId);
    }
}
