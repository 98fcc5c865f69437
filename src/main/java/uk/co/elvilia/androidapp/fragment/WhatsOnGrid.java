/*
 * Shows one category of What's On films in a grid backed by a content-provider cursor and
 * refreshed by a background WhatsOnTask. The category comes from the "whatsOnType" fragment
 * argument, and the query filters rows by that enum's ordinal. On each onResume, setupView
 * prepares the progress bar and swipe view, creates the grid adapter if needed, and starts a
 * fetch. setTaskResult then either requeries the cursor or offers a retry snackbar, and hides the
 * loading indicators. Tapping a cell opens film info for that row's _id.
 */
package uk.co.elvilia.androidapp.fragment;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.adapter.FilmGridCursorAdapter;
import uk.co.elvilia.androidapp.model.WhatsOn.WhatsOnTypes;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.task.TaskTarget;
import uk.co.elvilia.androidapp.task.WhatsOnTask;

/**
 * What's On Grid fragment
 *
 */
public class WhatsOnGrid extends Base implements TaskTarget<Boolean>, GridView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
    public static final String ARG_WHATS_ON_TYPE = "whatsOnType";

    protected WhatsOnTypes whatsOnType = null;
    protected GridView mGridView;
    protected FilmGridCursorAdapter mGridAdapter = null;
    protected Cursor whatsOnCursor = null;
    protected int gridResourceId = 0;
    private View mEmptyView;
    private WhatsOnTask whatsOnTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The argument must hold the exact name of a WhatsOnTypes constant. valueOf throws for an
        // unknown name and for null.
        whatsOnType = WhatsOnTypes.valueOf(getArguments().getString(ARG_WHATS_ON_TYPE));

        // swipeViewId and progressBarId are inherited fields, set here before any view setup runs.
        gridResourceId = R.id.whats_on_grid;
        swipeViewId = R.id.whats_on_swipe_view;
        progressBarId = R.id.whats_on_progress_bar;
    }

    protected void setupView(View fragmentView) {
        setupProgressBar(fragmentView);
        // A fetch started before the view was rebuilt may still be running, so the progress bar is
        // shown again in the new view.
        if (whatsOnTask != null && whatsOnTask.getStatus() == AsyncTask.Status.RUNNING) {
            progressBar.setVisibility(View.VISIBLE);
        }

        setupSwipeView(fragmentView);

        if (gridResourceId != 0) {
            // set the grid adapter
            mGridView = (GridView) fragmentView.findViewById(gridResourceId);
            mEmptyView = fragmentView.findViewById(R.id.empty_grid_view);

            // The empty placeholder is only attached once this task's URI has a nonzero cache
            // timestamp. Before any fetch has completed, setTaskResult attaches it instead.
            if (whatsOnTask != null && ELVILIAApplication.getInstance().getApiCacheLastTimestamp(whatsOnTask.getUri()) != 0L) {
                mGridView.setEmptyView(mEmptyView);
            }
            // The adapter is created once per grid. onDestroyView clears it, so a rebuilt view
            // gets a fresh adapter with a freshly queried cursor.
            if (mGridView.getAdapter() == null) {
                mGridAdapter = new FilmGridCursorAdapter(getContext(), getCursor(true), 0);
                mGridView.setAdapter(mGridAdapter);
            }
        }

        // Because setupView runs from onResume, every resume starts a new fetch.
        if (whatsOnType != null) {
            getData();
        }
    }

    @Override
    protected void setupSwipeView(View fragmentView) {
        // set the pull-to-refresh behaviour
        super.setupSwipeView(fragmentView);
        if (swipeView != null) {
            swipeView.setSwipeableChildren(gridResourceId, R.id.empty_grid_view);
            swipeView.setOnRefreshListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.fragment_whatson_grid, container, false);
    }

    @Override
    public void onResume() {
        mTitle = getResources().getString(R.string.nav_drawer_actions_whats_on);
        super.onResume();

        if (getView() != null) {
            setupView(getView());
            // The click listener is set after setupView because mGridView is only assigned there.
            mGridView.setOnItemClickListener(this);
        }
    }

    protected Cursor getCursor(Boolean forceUpdate) {
        // With forceUpdate false, the last cursor is reused. For example, a category with ordinal
        // 2 queries rows where whatsOnType = "2", sorted by position. Each row has all Film
        // columns plus the FilmOffers _id aliased as offerId.
        if (forceUpdate || whatsOnCursor == null) {
            String orderBy = "position ASC";
            String where = "whatsOnType= ?";
            String[] whereArgs = new String[]{Integer.toString(whatsOnType.ordinal())};
            String[] projection = new String[]{"Film.*", "FilmOffers._id AS offerId"};

            whatsOnCursor = getActivity().getContentResolver().query(FilmContent.WhatsOnFilmColumns.CONTENT_URI, projection, where, whereArgs, orderBy);
        }

        return whatsOnCursor;
    }

    protected void getData() {
        // With no attached context or resolver, no fetch starts and no indicator changes.
        if (getContext() != null && getContext().getContentResolver() != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The task reports back through setTaskResult because this fragment is its TaskTarget;
            // it receives the category as the enum name.
            whatsOnTask = new WhatsOnTask(this, getContext().getContentResolver(), whatsOnType.name());
            whatsOnTask.execute();
        }
    }

    @Override
    public void setTaskResult(Boolean result) {
        // A null result means the fetch failed; false or true both reload the cursor from the
        // provider while the fragment is still attached.
        if (result == null && getActivity() != null) {
            ((MainActivity)getActivity()).showSnackbar(R.string.appinit_failed,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry starts a completely new fetch, with a new task and the
                            // progress bar shown again.
                            getData();
                        }
                    },
                    R.string.snackbar_action_retry,
                    Snackbar.LENGTH_INDEFINITE);

        }
        else if (result != null && getActivity() != null) {
            // changeCursor swaps in a freshly queried cursor and closes the previous one.
            if (mGridAdapter != null) {
                mGridAdapter.changeCursor(getCursor(true));
                mGridAdapter.notifyDataSetChanged();
            }
        }
        // Whatever the outcome, the empty view is attached and both loading indicators are
        // stopped.
        if (mGridView != null) {
            mGridView.setEmptyView(mEmptyView);
        }
        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
        if (swipeView != null) {
            swipeView.setRefreshing(false);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter closes its cursor; a new view gets a new adapter in setupView.
        if (mGridAdapter != null) {
            mGridAdapter.changeCursor(null);
            mGridAdapter = null;
        }
    }

    /**
     * Invoked when the refresh indicator is pulled down.
     */
    @Override
    public void onRefresh() {
        // The spinner is kept showing until setTaskResult turns it off.
        swipeView.setRefreshing(true);
        getData();
    }

    @Override
    public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
        Cursor cursor;
        // getItem returns the adapter's cursor moved to the tapped row. _id comes from the Film.*
        // part of the projection.
        cursor = (Cursor)mGridAdapter.getItem(position);

        startFilmInfoActivity(cursor.getInt(cursor.getColumnIndex("_id")));
    }

}
