/*
 * Shows one cinema's films for a day, or for that day onward, as a list read straight from the
 * local SQLite database, while a background task refreshes that data. The arguments fix the title,
 * the day timestamp and the one-day flag at creation, and the selected cinema id is read once at
 * the same point. On each resume, setupView rebuilds the joined query cursor, hands it to the list
 * adapter and starts FilmsByCinemaTask. When the task reports back, setTaskResult either rebuilds
 * the cursor again and swaps it in, or offers a retry on failure. Row clicks come back through the
 * handler interfaces and lead to booking, a trailer, an attribute dialog or toggling an offer
 * panel.
 */
package uk.co.elvilia.androidapp.fragment;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Vector;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.FilmInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.adapter.FilmListCursorAdapter;
import uk.co.elvilia.androidapp.interfaces.FilmOfferClickHandler;
import uk.co.elvilia.androidapp.interfaces.ImageViewWidgetInterface;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.task.FilmsByCinemaTask;
import uk.co.elvilia.androidapp.task.TaskTarget;

/**
 * Receives the task's Boolean result, swipe-to-refresh events and row click callbacks; the
 * fragment is itself passed to the adapter as a handler.
 */
public class CinemaPage extends Base implements TaskTarget<Boolean>, SwipeRefreshLayout.OnRefreshListener, PlayTimesWidgetClickHandler, FilmOfferClickHandler {


    public static final String ARG_TITLE = "title";

    /**
     * Key for the day as a long timestamp; the value is placed directly into the SQL join text as
     * a number, and getLong gives 0 when it is missing.
     */
    public static final String ARG_DAY_TIMESTAMP = "dayTimestamp";

    /**
     * Key for the flag that limits the list to performances on exactly that date instead of that
     * date and later; it defaults to false when absent.
     */
    public static final String ARG_ONLY_FOR_ONE_DAY = "onlyForOneDay";

    /**
     * Assigned only in onCreate, so it stays the cinema that was selected at creation; it filters
     * the query, goes to the adapter and is passed on to booking.
     */
    private Integer siteId;

    private Long dayTimestamp;

    private ListView mFilmList;

    private FilmListCursorAdapter mFilmListAdapter = null;

    private View mEmptyView;

    private Boolean onlyForOneDay;

    /**
     * One callback instance shared with the adapter so that trailer buttons in rows reach this
     * fragment.
     */
    private ImageViewWidgetCallback imageViewWidgetCallback;

    /**
     * The last task started; it is kept so that getData starts no second task while this one is
     * running, and so that setupView can show the spinner for it.
     */
    private FilmsByCinemaTask filmsByCinemaTask;

    /**
     * The current list data, made of optional marker rows plus the query cursors; it is replaced
     * on each rebuild and handed to the adapter.
     */
    private MergeCursor filmsCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must not be null: the fragment has to be created with the ARG_ keys set.
        mTitle = getArguments().getString(ARG_TITLE);
        dayTimestamp = getArguments().getLong(ARG_DAY_TIMESTAMP);
        onlyForOneDay = getArguments().getBoolean(ARG_ONLY_FOR_ONE_DAY, false);
        siteId = ELVILIAApplication.getInstance().getSelectedCinema(getActivity().getContentResolver());

        imageViewWidgetCallback = new ImageViewWidgetCallback();
    }

    protected class ImageViewWidgetCallback implements ImageViewWidgetInterface {

        @Override
        public void trailerButtonClicked(String trailerUrl) {
            startFilmTrailerActivity(trailerUrl);
        }
    }

    @Override
    public void itemPlayTimeClicked(String performanceId, Integer filmId, boolean isPremiere) {
        // Booking always uses this fragment's siteId rather than a site carried by the row.
        startBookingActivity(performanceId, siteId, filmId, isPremiere);
    }


    @Override
    public void itemSoldoutClicked() {
        showAlert(R.string.performance_soldout);
    }

    /**
     * Toggles the tapped row's offer panel. A visible panel collapses and the heading arrow points
     * down; otherwise the panel expands and the arrow points up. The view passed in must contain
     * both the collapse item and the toggle arrow TextView.
     */
    @Override
    public void itemFilmOfferClicked(View view, int offerId) {
        Resources resources = getResources();
        View filmOfferCollapseItem = view.findViewById(R.id.film_offer_collapse_item);
        TextView filmOfferHeadingElement = (TextView)view.findViewById(R.id.film_offer_item_toggle_arrow);
        Drawable drawable;
        if (filmOfferCollapseItem.getVisibility() == View.VISIBLE) {
            FilmInfo.collapse(filmOfferCollapseItem);
            // On API 23 and up, the theme-aware getDrawable overload is used; below that, the
            // single-argument form is used.
            if (Build.VERSION.SDK_INT >= 23) {
                drawable = resources.getDrawable(R.drawable.arrow_down, getActivity().getTheme());
            } else {
                drawable = resources.getDrawable(R.drawable.arrow_down);
            }
        } else {
            FilmInfo.expand(filmOfferCollapseItem);
            if (Build.VERSION.SDK_INT >= 23) {
                drawable = resources.getDrawable(R.drawable.arrow_up, getActivity().getTheme());
            } else {
                drawable = resources.getDrawable(R.drawable.arrow_up);
            }
        }
        // The arrow becomes the right-hand compound drawable, and the other three sides are
        // cleared.
        filmOfferHeadingElement.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    @Override
    public void itemAttributeClicked(String performanceId, Integer filmId, Vector<String> attributes, int shown, boolean isPremiere) {
        // With no attribute list, or no more attributes than the row shows, the click counts as a
        // plain play time click and goes straight to booking.
        if (attributes == null || attributes.size() <= shown) {
            itemPlayTimeClicked(performanceId, filmId, isPremiere);
            return;
        }
        // When there are more attributes than the row can show, the full list goes to openDialog
        // instead of starting booking.
        openDialog(attributes);
    }

    /**
     * Called from onResume with the fragment's view, and it needs mFilmList from onCreateView. The
     * cursor has to exist before the adapter is made or given it, and the empty view is looked up
     * before getData so that setTaskResult can attach it.
     */
    private void setupView(View view) {

        setupProgressBar(view);
        // Keeps the spinner visible for a task still running from an earlier visit.
        if(filmsByCinemaTask != null && (filmsByCinemaTask.getStatus() == AsyncTask.Status.RUNNING)){
            progressBar.setVisibility(View.VISIBLE);
        }
        setupSwipeView(view);

        // The cursor is always rebuilt on resume. The adapter is created only once, and later
        // cursors reach it through changeCursor, here and in setTaskResult.
        setupCursor(true);

        Log.i(TAG, "ADAPTER: " + (mFilmList.getAdapter() != null ? mFilmList.getAdapter().getCount() : 0));
        if (mFilmList.getAdapter() == null) {
            // The adapter gets the day, the one-day flag and the site id, plus the cinema's luxe
            // and premiere flags. This fragment is passed in two positions, matching the two click
            // handler interfaces it implements.
            mFilmListAdapter = new FilmListCursorAdapter(getContext(), filmsCursor, 0, imageViewWidgetCallback, this, dayTimestamp, onlyForOneDay, siteId, this, ELVILIAApplication.getInstance().isLuxeCinema(), ELVILIAApplication.getInstance().isPremiereCinema());
            mFilmList.setAdapter(mFilmListAdapter);
        } else {
            mFilmListAdapter.changeCursor(filmsCursor);
        }

        mEmptyView = view.findViewById(R.id.cinema_day_film_list_empty);

        getData();
    }

    /**
     * Builds filmsCursor from a DISTINCT query over films joined with this site's performances and
     * competition offers, then wraps it in a MergeCursor. Marker rows with negative _id values are
     * added ahead of sections. With force false, an existing cursor is kept; every call here
     * passes true.
     */
    private void setupCursor(Boolean force){
        if (force || filmsCursor == null) {
            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ELVILIAApplication.getInstance());
            // Reads directly from the helper's database rather than going through the
            // ContentResolver.
            SQLiteDatabase db = databaseHelper.getReadableDatabase();
            builder.setDistinct(true);
            // Performance filters are part of the JOIN condition, so only films with a matching
            // performance at this site are returned. onlyForOneDay picks an exact date match;
            // otherwise the date must be on or after the day. setDistinct removes duplicates from
            // the join, though the projected screen group can still separate rows.
            builder.setTables("Film INNER JOIN Performance ON Film._id=Performance.filmId" +
                    " AND Performance.date" + (onlyForOneDay ? "=" : ">=") + dayTimestamp +
                    " AND Performance.siteId=" + siteId +
                    " AND Performance.sortOrderForFilmsByCinema IS NOT NULL" +
                    " LEFT JOIN FilmOffers ON Film._id=FilmOffers.masterFilmId" +
                    " AND FilmOffers.type= 'competition'");

            Cursor cursor = null;
            Cursor premieresCursor = null;
            // Premiere cinemas split the result into two queries on the same join: premiere
            // performances first, then all the others.
            if (ELVILIAApplication.getInstance().getSelectedCinemaIsPremiere(siteId)) {
                String[] cursorProjection = new String[]{"Film.*", "FilmOffers._id AS offerId", "Performance.screenGroup", "Performance.isPremiere"};
                String cursorSelection = "isPremiere=?";
                String[] cursorSelectionArgs = new String[]{ "1" };
                premieresCursor = builder.query(db, cursorProjection, cursorSelection, cursorSelectionArgs, null, null, "isPremiere DESC, sortOrderForFilmsByCinema ASC");
                cursorSelectionArgs = new String[]{ "1" };
                // The other rows are those whose isPremiere is not '1'. A NULL isPremiere fails
                // both comparisons in SQL, so such a row appears in neither cursor.
                cursor = builder.query(db, cursorProjection, "isPremiere!=?", cursorSelectionArgs, null, null, "isPremiere DESC, sortOrderForFilmsByCinema ASC");
            } else {
                String[] cursorProjection = new String[]{"Film.*", "FilmOffers._id AS offerId", "Performance.screenGroup", "Performance.isPremiere"};
                // Other cinemas use one query with no selection, ordered only by the sort order
                // column.
                cursor = builder.query(db, cursorProjection, null, null, null, null, "sortOrderForFilmsByCinema ASC");
            }

            // getInt gives 0 when the page key is absent, which counts as the first page.
            int page = getArguments().getInt("page");
            // Premiere cinemas get header rows around the premieres; luxe cinemas get one header row on the first page
            if ((cursor.getCount() > 0 || (premieresCursor != null && premieresCursor.getCount() > 0)) && ELVILIAApplication.getInstance().getSelectedCinemaIsPremiere(siteId)) {
                // Marker rows carry only _id. -1 always leads, -2 is added when there are
                // premieres, and -3 precedes the regular films and carries the first film's
                // screenGroup. Example: 2 premieres and 5 other films give -1, -2, the 2
                // premieres, -3, then the 5 films, for 10 rows.
                MatrixCursor cursor1 = new MatrixCursor(new String[]{"_id"});
                cursor1.addRow(new Object[]{-1});
                if (premieresCursor != null && premieresCursor.getCount() > 0) {
                    cursor1.addRow(new Object[]{-2});
                }
                MatrixCursor cursor2 = new MatrixCursor(new String[]{"_id", "screenGroup"});
                if (cursor.getCount() > 0) {
                    // From the initial before-first position, moveToNext lands on row 0 so its
                    // screenGroup can be read; moveToFirst then leaves the cursor on that same
                    // row.
                    cursor.moveToNext();
                    String text = cursor.getString(cursor.getColumnIndex("screenGroup"));
                    cursor2.addRow(new Object[]{-3, text});
                    cursor.moveToFirst();
                }
                filmsCursor = new MergeCursor(new Cursor[]{cursor1, premieresCursor, cursor2, cursor});
            } else if (cursor.getCount() > 0 && ELVILIAApplication.getInstance().getSelectedCinemaIsLuxe(siteId) && page == 0) {
                MatrixCursor cursor1 = new MatrixCursor(new String[]{"_id"});
                cursor1.addRow(new Object[]{-1});
                filmsCursor = new MergeCursor(new Cursor[]{cursor1, cursor});
            } else {
                // Otherwise the query result is wrapped unchanged, so an empty result gives an
                // empty list.
                filmsCursor = new MergeCursor(new Cursor[]{cursor});
            }
        }
    }

    @Override
    protected void setupSwipeView(View view) {
        super.setupSwipeView(view);

        // swipeView may be null. When it is present, both the list and the empty view are
        // registered as swipeable children, and a pull calls onRefresh.
        if (swipeView != null) {
            int[] childrenIds = new int[2];
            childrenIds[0] = R.id.cinema_day_film_list;
            childrenIds[1] = R.id.cinema_day_film_list_empty;
            swipeView.setSwipeableChildren(childrenIds);
            swipeView.setOnRefreshListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These ids are set here, before setupView's setupProgressBar and setupSwipeView calls run
        // on resume.
        swipeViewId = R.id.cinema_day_swipe_view;
        progressBarId = R.id.cinema_day_progress_bar;
        View cinemaDayView = inflater.inflate(R.layout.fragment_cinema_day, container, false);

        mFilmList = (ListView) cinemaDayView.findViewById(R.id.cinema_day_film_list);

        return cinemaDayView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null if onCreateView produced no view; in that case nothing is set up.
        if (getView() != null) {
            setupView(getView());
        }
    }

    /**
     * Starts FilmsByCinemaTask for this day and flag unless one is still running; the result
     * arrives in setTaskResult. The spinner is shown even when a running task is left to finish,
     * and nothing happens without a context.
     */
    private void getData() {
        Log.d(TAG, "Updating data! " + siteId + " " + dayTimestamp);
        if (getContext() != null && getContext().getContentResolver() != null) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            if(filmsByCinemaTask == null || (filmsByCinemaTask.getStatus() != AsyncTask.Status.RUNNING)) {
                filmsByCinemaTask = new FilmsByCinemaTask(this, getContext().getContentResolver(), dayTimestamp, onlyForOneDay);
                filmsByCinemaTask.execute();
            }
        }
    }

    @Override
    public void setTaskResult(Boolean success) {
        // A null result is the failure case: an indefinite snackbar offers a retry that calls
        // getData again. Both true and false count as success and rebuild the list.
        if (success == null && getActivity() != null) {
            ((MainActivity) getActivity()).showSnackbar(R.string.appinit_failed, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getData();
                }
            }, R.string.snackbar_action_retry, Snackbar.LENGTH_INDEFINITE);
        } else if (success != null){
            // The adapter exists only once setupView has run; rebuilding with force picks up
            // whatever is now in the database.
            if (mFilmListAdapter != null) {
                setupCursor(true);
                mFilmListAdapter.changeCursor(filmsCursor);
                Log.d(TAG, "NOTIFY " + siteId + " " + dayTimestamp);
                mFilmListAdapter.notifyDataSetChanged();
            }
        }
        // The empty view is attached only once a result arrives, so before that an empty list
        // shows no empty message.
        if (mFilmList != null) {
            mFilmList.setEmptyView(mEmptyView);
        }
        if (progressBar != null) {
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
    public void onRefresh() {
        // Keeps the indicator on until setTaskResult turns it off. If a task is already running,
        // getData starts none, and that task's result ends the refresh.
        swipeView.setRefreshing(true);
        getData();
    }

}
