/*
 * Robolectric tests of the What's On screen, opened as drawer entry 1 after each test's setup has
 * synced the UK data from StubApiServer. They check the tab titles and the film titles in the
 * visible grid, that a reused cell drops the icons of its previous film, the intent a tapped cell
 * starts, that a fetch answered after the user left does not take over the screen, that cells with
 * and without icons are the same height, binding from a cursor without the optional columns, the
 * retry snackbar after a failed fetch, and how WhatsOnResponseHandler stores each list in the
 * database.
 */
package uk.co.elvilia.androidapp.club;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.adapter.FilmGridCursorAdapter;
import uk.co.elvilia.androidapp.handler.WhatsOnResponseHandler;
import uk.co.elvilia.androidapp.provider.FilmContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elvilia.androidapp.club.ClubScreens.findText;

/**
 * What's On: the four lists of the stand-in in their tabs, the tap to a film's info, the failed
 * fetch, and the rows the list handler keeps per list.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatsOnTest {

    private ELVILIAApplication app;

    /**
     * Each test starts from a freshly set-up app with the UK data already synced.
     */
    @Before
    public void setUp() {
        app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
    }

    /**
     * The child fragment manager holds pages for several tabs, so isShown is used to pick the
     * selected one. If no page is visible, the test fails with an AssertionError.
     */
    private static GridView shownGrid(Fragment whatsOn) {
        for (Fragment page : whatsOn.getChildFragmentManager().getFragments()) {
            if (page.getView() != null && page.getView().isShown()) {
                return (GridView) page.getView().findViewById(R.id.whats_on_grid);
            }
        }
        throw new AssertionError("no What's On page shown");
    }

    /**
     * Joins the title of each cell with a trailing bar. Every cell is bound fresh with a null
     * convertView, so recycled views play no part in the result.
     */
    private static String titles(GridView grid) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.append(ClubScreens.text(grid.getAdapter().getView(i, null, grid), R.id.whats_on_film_title)).append('|');
        }
        return titles.toString();
    }

    @Test
    public void theFourTabsShowTheStandInsListsAndATapOpensTheFilmInfo() {
        MainActivity main = ClubScreens.mainScreen();
        Fragment whatsOn = ClubScreens.openFromDrawer(main, 1);

        TabLayout tabs = (TabLayout) whatsOn.getView().findViewById(R.id.tabs);
        StringBuilder tabTitles = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabTitles.append(((TextView) tabs.getChildAt(i)).getText()).append('|');
        }
        assertEquals("TOP|NEW|SOON|RECOMMENDED|", tabTitles.toString());

        GridView top = shownGrid(whatsOn);
        assertEquals("Midnight Ledger|The Last Lighthouse|Galaxy Runners|Quiet Fields|Paws and Claws|", titles(top));
        // a cell reused for a film without attributes drops the icons of the film it showed before
        ViewGroup cell = (ViewGroup) top.getAdapter().getView(1, null, top);
        // Cell 1 is bound first and shows its one attribute icon. Rebinding that same view for
        // cell 0, a film with no attributes, must leave the icon container empty.
        assertEquals(1, ((ViewGroup) cell.findViewById(R.id.whats_on_filmInfoAttributes)).getChildCount());
        top.getAdapter().getView(0, cell, top);
        assertEquals(0, ((ViewGroup) cell.findViewById(R.id.whats_on_filmInfoAttributes)).getChildCount());
        ClubScreens.clickRow(top, 0);
        // Cell 0 of the TOP list is film 1004, so its tap starts the film details URI for that id.
        assertEquals("content://uk.co.elvilia.androidapp.provider.FilmContent/filmdetails/1004",
                shadowOf(main).getNextStartedActivity().getDataString());

        // The third tab child is SOON; idling lets that page load before its grid is read.
        tabs.getChildAt(2).performClick();
        ClubScreens.idle();
        assertEquals("Summer of Tides|Iron Orchard|", titles(shownGrid(whatsOn)));
    }

    @Test
    public void aFetchAnsweredAfterTheScreenWasLeftIsDropped() {
        MainActivity main = ClubScreens.mainScreen();
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are queued here instead of run, so the What's On fetch is still pending when the
        // user switches back to the cinema page.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ClubScreens.openFromDrawer(main, 1);
        // the user goes back to the cinema while What's On still loads
        ClubScreens.openFromDrawer(main, 0);

        // Running the queued fetch now delivers its answer after the screen was left; the content
        // must remain the Cinema fragment.
        tasks.forEach(Runnable::run);
        ClubScreens.idle();
        assertTrue(ClubScreens.content(main) instanceof uk.co.elvilia.androidapp.fragment.Cinema);
    }

    @Test
    public void cellsWithAndWithoutIconsAreOfOneHeightSoNoRowOverlapsTheNext() {
        GridView top = shownGrid(ClubScreens.openFromDrawer(ClubScreens.mainScreen(), 1));
        assertEquals(cellHeight(top, 1), cellHeight(top, 0));
    }

    /**
     * Measures a freshly bound cell at an exact width of 240 pixels with a height spec of 0, which
     * is the unspecified mode, so the result is the height the cell itself asks for. In the
     * caller, cell 1 has an attribute icon and cell 0 has none.
     */
    private static int cellHeight(GridView grid, int position) {
        android.view.View cell = grid.getAdapter().getView(position, null, grid);
        cell.measure(android.view.View.MeasureSpec.makeMeasureSpec(240, android.view.View.MeasureSpec.EXACTLY), 0);
        return cell.getMeasuredHeight();
    }

    @Test
    public void aCellBindsWithoutTheOptionalOfferAndPosterColumnsAndSkipsAnEmptyIconId() {
        // A bare cursor with only the columns the adapter needs: there is no offer column and no
        // poster column.
        MatrixCursor films = new MatrixCursor(new String[]{"_id", "title", "certificate", "halfRating", "filmAttributes"});
        // The attribute string 2,,17 has an empty id between its commas. The adapter must skip it
        // and show two icons, not three.
        films.addRow(new Object[]{7, "Film 7", "12A", 6, "2,,17"});
        ViewGroup cell = (ViewGroup) new FilmGridCursorAdapter(app, films, 0).getView(0, null, new GridView(app));

        assertEquals("Film 7", ClubScreens.text(cell, R.id.whats_on_film_title));
        // With no offer column present, the badge stays hidden.
        assertEquals(View.GONE, cell.findViewById(R.id.badge).getVisibility());
        ViewGroup icons = (ViewGroup) cell.findViewById(R.id.whats_on_filmInfoAttributes);
        assertEquals(2, ((ViewGroup) icons.getChildAt(0)).getChildCount());
    }

    @Test
    public void aFailedFetchOffersARetry() {
        MainActivity main = ClubScreens.mainScreen();
        // Stopping the server makes the What's On fetch fail, so every page's grid comes up empty.
        StubApiServer.stop();
        Fragment whatsOn = ClubScreens.openFromDrawer(main, 1);
        assertEquals(0, filmsInPages(whatsOn));

        ViewGroup snackbars = (ViewGroup) main.findViewById(R.id.snackbarlocation);
        assertNotNull(findText(snackbars, main.getString(R.string.appinit_failed)));
        // The server is started again before Retry is tapped, so the reload succeeds.
        StubApiServer.start();
        findText(snackbars, main.getString(R.string.snackbar_action_retry)).performClick();
        ClubScreens.idle();
        // the retry reloads the page whose failure the snackbar shows
        assertTrue(filmsInPages(whatsOn) > 0);
    }

    /**
     * Sums the adapter counts over all child pages, whether shown or not; it needs every page to
     * have a view, or getView returns null and the call fails.
     */
    private static int filmsInPages(Fragment whatsOn) {
        int films = 0;
        for (Fragment page : whatsOn.getChildFragmentManager().getFragments()) {
            films += ((GridView) page.getView().findViewById(R.id.whats_on_grid)).getAdapter().getCount();
        }
        return films;
    }

    /**
     * Feeds one JSON answer straight to the handler for a single list type, with a URI built from
     * that type. The boolean result tells whether the handler stored data from the answer.
     */
    private static boolean handle(String type, String json) throws Exception {
        return new WhatsOnResponseHandler(type, ELVILIAApplication.getInstance().getContentResolver())
                .handleJSONResponse(new JSONObject(json), Uri.parse("http://127.0.0.1:18080/uk/android-3.7.1/api/" + type));
    }

    /**
     * Builds the smallest film JSON the handler reads; the id supplies both filmMasterId and the
     * title.
     */
    private static String film(int id) {
        return "{\"filmMasterId\":" + id + ",\"title\":\"Film " + id + "\",\"descShort\":\"\",\"genre\":\"Drama\","
                + "\"certificate\":\"12A\",\"halfRating\":6,\"trailerUrl\":\"null\",\"poster220x320Url\":\"\",\"attributes\":\"\"}";
    }

    /**
     * Reads back the film ids of one list in stored position order. The list type is stored as the
     * ordinal of its WhatsOnTypes constant, so the selection argument is that number rather than
     * the type's name.
     */
    private String list(String type) {
        Cursor c = app.getContentResolver().query(FilmContent.WhatsOnFilmColumns.CONTENT_URI, new String[]{"Film.*"},
                "whatsOnType= ?", new String[]{Integer.toString(uk.co.elvilia.androidapp.model.WhatsOn.WhatsOnTypes.valueOf(type).ordinal())},
                "position ASC");
        StringBuilder ids = new StringBuilder();
        while (c.moveToNext()) {
            ids.append(c.getInt(c.getColumnIndex("_id"))).append('|');
        }
        c.close();
        return ids.toString();
    }

    @Test
    public void aNewAnswerReplacesOnlyItsOwnListAndNoDataKeepsIt() throws Exception {
        // TOP is stored in answer order, 2 then 1. The second NEW answer replaces the first
        // wholesale and drops film 1. The last answer has no data array, so the handler returns
        // false and NEW keeps film 3. TOP is left untouched by all the NEW answers.
        assertTrue(handle("TOP", "{\"config\":{\"dataHash\":\"t\"},\"data\":[" + film(2) + "," + film(1) + "]}"));
        assertTrue(handle("NEW", "{\"config\":{\"dataHash\":\"n1\"},\"data\":[" + film(1) + "," + film(3) + "]}"));
        assertTrue(handle("NEW", "{\"config\":{\"dataHash\":\"n2\"},\"data\":[" + film(3) + "]}"));
        assertFalse(handle("NEW", "{\"config\":{\"dataHash\":\"n2\"}}"));

        assertEquals("2|1|", list("TOP"));
        assertEquals("3|", list("NEW"));
        // The cached hash for the NEW URI is n2, the value carried by both of the last two
        // answers.
        assertEquals("n2", app.getApiCacheDataHash("http://127.0.0.1:18080/uk/android-3.7.1/api/NEW"));
    }
}
