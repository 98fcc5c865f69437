/*
 * Robolectric tests of MainActivity's cinema pages against the stub API server, together with
 * static helpers that BookingLoginTest also uses. The helpers prepare data the way the app does:
 * the AppInitUpdateService sync, the primary cinema, and today's films-by-cinema stored through
 * UriRequestTask. They drive the UI by finding shown text and tapping its nearest clickable
 * ancestor. waitFor alternates main-looper time with real sleeps while background work finishes.
 * Each test opens cinema 101 and checks rows, dialogs and started intents, reading the listed
 * films through the page adapter's cursor rows.
 */
package uk.co.elvilia.androidapp.cinema;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.ChooseCinema;
import uk.co.elvilia.androidapp.activity.FilmInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.booking.BookingLoginActivity;
import uk.co.elvilia.androidapp.custom.MultiSwipeRefreshLayout;
import uk.co.elvilia.androidapp.handler.FilmsByCinemaResponseHandler;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;
import uk.co.elvilia.androidapp.task.FilmsByCinemaTask;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cinema screen of the chosen cinema against the stand-in API server: the day pages with
 * their films and times, refresh, sold out, offers, address, change of cinema, and the taps that
 * book or open a film.
 */
@RunWith(RobolectricTestRunner.class)
public class CinemaScreenTest {

    @Before
    public void setUp() {
        StubApiServer.start();
        // the pages' listings run in the test, so that none ends after it and writes into a later one
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The app's sync for the UK, then the cinema chosen as the chooser does it. */
    static void chooseCinema(int siteId) {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        // The intent service runs its whole lifecycle here on the test thread, so the sync is
        // finished before the cinema is chosen.
        Robolectric.buildIntentService(AppInitUpdateService.class, new Intent(app, AppInitUpdateService.class)).create().handleIntent().destroy();
        choosePrimary(siteId);
    }

    /** Today's films-by-cinema of the selected cinema stored, as the cinema page's task stores them. */
    static void syncToday() {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        // The same day value goes to both the task and the handler, so the stored rows match the
        // day the page asks for.
        long day = PerformanceHelper.deleteTimeData(System.currentTimeMillis());
        // The task is only used to build its request; UriRequestTask then runs that request on
        // this thread.
        FilmsByCinemaTask task = new FilmsByCinemaTask(null, app.getContentResolver(), day, true);
        UriRequestTask request = new UriRequestTask(task.createRequest(), new FilmsByCinemaResponseHandler(app.getContentResolver(), day, true), app);
        request.run();
        // getLastResult is non-null only when the request and the JSON parsing succeeded and the
        // handler ran.
        assertNotNull(request.getLastResult());
    }

    static void choosePrimary(int siteId) {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        // The premiere and luxe flags come from the chosen cinema's own data before the primary
        // cinema changes.
        app.setPremiereCinema(app.getSelectedCinemaIsPremiere(siteId));
        app.setLuxeCinema(app.getSelectedCinemaIsLuxe(siteId));
        // Fails the calling test when the switch of primary cinema doesn't succeed.
        assertTrue(app.changeCinemaPrimaryInDatabase(siteId));
    }

    /** Lets the main looper run (background tasks post their results to it) until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Runs up to 300 rounds. Each round moves the main looper's clock by 50 ms, running what
        // is due, then sleeps 20 ms of real time so pool threads can progress. It fails after
        // about 15 s of looper time and 6 s of sleeping.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    static TextView findText(View view, String text) {
        // Searches depth first and returns the first match. contentEquals compares the text
        // whatever CharSequence type holds it, and isShown skips hidden copies.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A tap on what shows the text: the nearest clickable view takes it. */
    static void tap(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no " + text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
    }

    static String dialogText(String text) {
        // Idles the looper first, so a dialog posted by the last action is already showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the text rather than a boolean, so callers can use assertNotNull or compare with
        // null.
        return dialog != null && dialog.isShowing() && findText(dialog.getWindow().getDecorView(), text) != null ? text : null;
    }

    private static View currentPage(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The first visible child of the pager is taken as the shown page.
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) return pager.getChildAt(i);
        }
        throw new AssertionError("no page shown");
    }

    /** The shown page once its films are loaded. */
    private static ListView loadedList(final MainActivity main) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) currentPage(main).findViewById(R.id.cinema_day_film_list);
                // The page counts as loaded once rows are laid out and the progress bar is gone.
                // currentPage is read again each round because the shown page can change while
                // waiting.
                return list.getChildCount() > 0 && currentPage(main).findViewById(R.id.cinema_day_progress_bar).getVisibility() == View.GONE;
            }
        });
        return (ListView) currentPage(main).findViewById(R.id.cinema_day_film_list);
    }

    /** The film titles the page lists, laid out or not. */
    private static java.util.List<String> titles(ListView list) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        // Reads the adapter rather than the child views, so rows below the screen count too. Each
        // item is a Cursor on its row, and a row without a title column gives null.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(i);
            titles.add(row.getColumnIndex("title") < 0 ? null : row.getString(row.getColumnIndex("title")));
        }
        return titles;
    }

    private static MainActivity openCinema(int siteId) throws Exception {
        chooseCinema(siteId);
        // The cinema is stored before the activity is created, started and resumed, so the
        // activity's first load is for it.
        return Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void todaysPageShowsTheFilmsWithTheirTimesAndATapBooksOrOpensTheFilm() throws Exception {
        MainActivity main = openCinema(101);
        ListView list = loadedList(main);
        // one row per film, though a film's times run on both screens
        assertEquals(java.util.Arrays.asList("The Last Lighthouse", "Galaxy Runners", "Paws and Claws", "Midnight Ledger", "Quiet Fields"), titles(list));
        View row = list.getChildAt(0);

        assertEquals("The Last Lighthouse", ((TextView) row.findViewById(R.id.filmTitle)).getText().toString());
        assertNotNull(findText(row, "11:30"));
        assertNotNull(findText(row, "Wheelchair access"));

        // the cinema's first film has its last time sold out
        tap(row, "19:45");
        // Tapping 19:45 shows the sold-out dialog and starts nothing.
        assertNotNull(dialogText(main.getString(R.string.performance_soldout)));
        assertNull(shadowOf(main).getNextStartedActivity());

        tap(row, "11:30");
        Intent booking = shadowOf(main).getNextStartedActivity();
        assertEquals(BookingLoginActivity.class.getName(), booking.getComponent().getClassName());
        // The performance id starts with the cinema id 101 followed by the film id 1001.
        assertTrue(booking.getStringExtra(Constants.EXTRA_PERFORMANCE_ID).startsWith("1011001"));
        assertEquals(101, booking.getIntExtra(Constants.EXTRA_CINEMA_ID, 0));
        assertEquals(1001, booking.getIntExtra(Constants.EXTRA_FILM_ID, 0));

        // Tapping the title opens FilmInfo for a result, with the film details URI of film 1001.
        tap(row, "The Last Lighthouse");
        ShadowActivity.IntentForResult filmInfo = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(FilmInfo.class.getName(), filmInfo.intent.getComponent().getClassName());
        assertEquals("content://uk.co.elvilia.androidapp.provider.FilmContent/filmdetails/1001", filmInfo.intent.getDataString());
        assertEquals(Constants.REQUEST_CODE_FILM_INFO, filmInfo.requestCode);
    }

    @Test
    public void theOfferBoxExpandsAndCollapses() throws Exception {
        MainActivity main = openCinema(101);
        View row = loadedList(main).getChildAt(0);
        View details = row.findViewById(R.id.film_offer_collapse_item);
        assertTrue(row.findViewById(R.id.offersBox).isShown());
        assertEquals(View.GONE, details.getVisibility());

        tap(row, main.getString(R.string.film_offer_details));
        // One second of looper time lets the expand animation finish before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(details.isShown());
        assertNotNull(findText(details, "Tell us your favourite sea film and win a weekend on the coast."));

        tap(row, main.getString(R.string.film_offer_details));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A second tap collapses the box back to GONE.
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    public void theAdvanceAndADatedPageListTheirDays() throws Exception {
        final MainActivity main = openCinema(101);
        loadedList(main);

        // Tapping a title in the pager's strip switches to that page.
        tap(main.findViewById(R.id.pager_title_strip), main.getString(R.string.cinema_title_advanced));
        ListView advance = loadedList(main);
        // films released later are on the advance page, with a date above each day's times
        assertTrue(titles(advance).contains("Summer of Tides"));
        java.util.Calendar day = java.util.Calendar.getInstance();
        day.add(java.util.Calendar.DAY_OF_YEAR, 10);
        // The label for the date ten days ahead, with English weekday and month names,
        // upper-cased.
        String label = new java.text.SimpleDateFormat("EEE / dd LLL", java.util.Locale.ENGLISH).format(day.getTime()).toUpperCase();
        assertNotNull(findText(advance.getChildAt(0), label));

        // 10 - 7 leaves three days ahead, whose tab is titled as day/month.
        day.add(java.util.Calendar.DAY_OF_YEAR, -7);
        tap(main.findViewById(R.id.pager_title_strip), new java.text.SimpleDateFormat("dd/MM", java.util.Locale.ENGLISH).format(day.getTime()));
        ListView dated = loadedList(main);
        assertEquals("The Last Lighthouse", ((TextView) dated.getChildAt(0).findViewById(R.id.filmTitle)).getText().toString());
        assertFalse(titles(dated).contains("Summer of Tides"));
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        MainActivity main = openCinema(101);
        loadedList(main);
        // the stored times and the cached answer are gone: only a new call brings them back
        DatabaseHelper.getInstance(main).getWritableDatabase().delete("Performance", null, null);
        DatabaseHelper.getInstance(main).getWritableDatabase().delete("ApiCall", null, null);

        final MultiSwipeRefreshLayout swipe = (MultiSwipeRefreshLayout) currentPage(main).findViewById(R.id.cinema_day_swipe_view);
        // The pull only starts a refresh while the list is scrolled to its top.
        assertFalse(swipe.canChildScrollUp());
        long t = SystemClock.uptimeMillis();
        // Down at y 10, moves to 150 and then 300, then up: a 290-pixel pull.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 300, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 300, 0));
        assertTrue(swipe.isRefreshing());

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // Rows back in Performance show that the refresh called the server and stored its answer.
        assertTrue(DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT _id FROM Performance", null).getCount() > 0);
        assertTrue(titles(loadedList(main)).contains("The Last Lighthouse"));
    }

    @Test
    public void aFailedSyncOffersARetryOnThePage() throws Exception {
        chooseCinema(101);
        // The server is stopped before the activity starts, so its first sync fails.
        StubApiServer.stop();
        final MainActivity main;
        try {
            main = Robolectric.setupActivity(MainActivity.class);
            final View snackbarLocation = main.findViewById(R.id.snackbarlocation);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return findText(snackbarLocation, main.getString(R.string.appinit_failed)) != null;
                }
            });
        } finally {
            // Restarted in finally, so the retry and later tests reach the server even if the wait
            // failed.
            StubApiServer.start();
        }
        // the retry of the page that failed last reloads its films
        tap(main.findViewById(R.id.snackbarlocation), main.getString(R.string.snackbar_action_retry));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Rows for site 101 show that the retry stored the cinema's performances again.
                return DatabaseHelper.getInstance(main).getReadableDatabase().rawQuery("SELECT _id FROM Performance WHERE siteId=101", null).getCount() > 0;
            }
        });
    }

    @Test
    public void theAddressOpensMapsAndAChangedCinemaBringsItsListings() throws Exception {
        MainActivity main = openCinema(101);
        loadedList(main);

        main.findViewById(R.id.btnAddress).performClick();
        Intent maps = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        // A geo URI with the cinema's coordinates and its name as an encoded query.
        assertTrue(maps.getDataString(), maps.getDataString().startsWith("geo:51.5055,-0.09?q=ELVILIA%20Riverside"));

        main.findViewById(R.id.btnChangeCinema).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ChooseCinema.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser is started for a result with the hasBackIntent extra set to true.
        assertTrue(chooser.intent.getBooleanExtra("hasBackIntent", false));

        // the chooser stores the new cinema (a luxe one, its info page seen) and answers 1
        choosePrimary(112);
        ELVILIAApplication.getInstance().setLuxeInfoDisplayed(true);
        // Robolectric hands result code 1 to MainActivity as if the chooser had finished.
        shadowOf(main).receiveResult(chooser.intent, 1, null);
        // After the result, the page lists cinema 112's films, with "Midnight Ledger" second.
        assertEquals("Midnight Ledger", titles(loadedList(main)).get(1));
    }
}
