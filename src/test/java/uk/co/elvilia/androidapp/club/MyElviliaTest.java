/*
 * Robolectric tests of the favourites screen, which the drawer opens as entry 2 after ClubScreens
 * has set up the app and synced the UK data. The first test checks that the offers and
 * favourite-film cursors the screen reads are closed once it has read them. The second checks that
 * a favourited film is listed below the offers, opens its info when tapped, and is removed when
 * swiped away. The third checks that a favourite cleared in the film info screen is gone when the
 * main activity resumes. The two nested provider subclasses record every cursor they return in the
 * shared static list handedOut, which the first test inspects.
 */
package uk.co.elvilia.androidapp.club;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.FilmInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.FilmContentProvider;
import uk.co.elvilia.androidapp.provider.OfferContent;
import uk.co.elvilia.androidapp.provider.OfferContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uk.co.elvilia.androidapp.club.ClubScreens.findText;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elvilia.androidapp.club.ClubScreens.row;

/**
 * My Elvilia: the offers of the sync and the favourite films, one of which is swiped away.
 */
@RunWith(RobolectricTestRunner.class)
public class MyElviliaTest {

    /** The cursors the offers and films providers below handed out. */
    private static final List<Cursor> handedOut = new ArrayList<>();

    /**
     * Wraps the real offers provider and adds every cursor it returns to handedOut before handing
     * it back, so the test can check afterwards whether the screen closed it.
     */
    public static class Offers extends OfferContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            handedOut.add(cursor);
            return cursor;
        }
    }

    /**
     * The same recording wrapper for the films provider; both wrappers share handedOut, so the
     * list holds the cursors of both providers in the order the queries ran.
     */
    public static class Films extends FilmContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Cursor cursor = super.query(uri, projection, selection, args, order);
            handedOut.add(cursor);
            return cursor;
        }
    }

    @Test
    public void theOffersAndFavouritesReadOnResumeAreClosed() {
        ELVILIAApplication app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
        MainActivity main = ClubScreens.mainScreen();
        // Registering the recording subclasses under the real authorities sends the screen's later
        // queries on these authorities through them.
        Robolectric.setupContentProvider(Offers.class, OfferContent.AUTHORITY);
        Robolectric.setupContentProvider(Films.class, FilmContent.AUTHORITY);
        // Cleared after the main screen is built, so only the queries made by opening the
        // favourites screen are counted; the list is static and would otherwise keep cursors from
        // earlier setup or earlier tests.
        handedOut.clear();

        ClubScreens.openFromDrawer(main, 2);

        // Exactly two queries are expected, one for offers and one for films, and each cursor must
        // already be closed by the time the screen has shown its rows.
        assertEquals(2, handedOut.size());
        assertTrue(handedOut.get(0).isClosed());
        assertTrue(handedOut.get(1).isClosed());
    }

    @Test
    public void aFavouriteShowsWithTheOffersAndSwipingItAwayRemovesIt() {
        ELVILIAApplication app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
        // the cinema page stores the films of its day
        MainActivity main = ClubScreens.mainScreen();
        // Marks film 1002 as a favourite after the sync, so that the screen opened next lists it.
        app.changeFilmFavouriteInDatabase(1002, true);

        Fragment myElvilia = ClubScreens.openFromDrawer(main, 2);
        ListView list = (ListView) myElvilia.getView().findViewById(R.id.my_elvilia_listview);
        StringBuilder rows = new StringBuilder();
        SwipeLayout film = null;
        // Row 0 is left out. Film rows are SwipeLayouts and append their title with no separator;
        // every other row appends its text followed by a bar, which is why the expected string has
        // no trailing bar after the film title.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (row instanceof SwipeLayout) {
                film = (SwipeLayout) row;
                rows.append(ClubScreens.text(row, R.id.my_elvilia_film_title));
            } else {
                // Header rows carry textItem and offer rows carry my_elvilia_offer_title;
                // whichever of the two is present supplies the row's text.
                View title = row.findViewById(R.id.textItem) != null ? row.findViewById(R.id.textItem) : row.findViewById(R.id.my_elvilia_offer_title);
                rows.append(((android.widget.TextView) title).getText()).append('|');
            }
        }
        assertEquals("Offers|Kids go free|Meal and movie|My favourite films|Galaxy Runners", rows.toString());

        // tapping the film's row opens its info
        ClubScreens.clickRow(list, list.getAdapter().getCount() - 1);
        // The last row is the favourite film, so the activity its tap starts carries a data URI
        // that ends with that film's id.
        assertTrue(org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getDataString().endsWith("/filmdetails/1002"));

        // Opening the swipe layout reveals its bottom wrapper, and clicking the wrapper is the
        // action that removes the favourite.
        film.open();
        film.findViewById(R.id.bottom_wrapper).performClick();

        // Uses the same favourite=1 selection as the screen's own query. After the swipe no
        // favourites are left, and the last list row is expected to show the no-films message
        // instead of the film.
        Cursor favourites = app.getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, null, " favourite=1 ", null, null);
        assertEquals(0, favourites.getCount());
        favourites.close();
        assertNotNull(findText(row(list, list.getAdapter().getCount() - 1), main.getString(R.string.my_elvilia_no_films)));
    }

    @Test
    public void aFavouriteTakenAwayInItsInfoIsGoneOnComingBack() {
        ELVILIAApplication app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
        // Builds the activity through a controller rather than ClubScreens.mainScreen, so the test
        // can pause and resume it around the film info screen.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ClubScreens.idle();
        app.changeFilmFavouriteInDatabase(1002, true);
        Fragment myElvilia = ClubScreens.openFromDrawer(main, 2);
        ListView list = (ListView) myElvilia.getView().findViewById(R.id.my_elvilia_listview);

        ClubScreens.clickRow(list, list.getAdapter().getCount() - 1);
        controller.pause();
        // The film info activity is built from the intent that the row tap started, in the way the
        // system would launch it.
        FilmInfo info = Robolectric.buildActivity(FilmInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Tapping the favourite button in the info screen clears the favourite before that screen
        // finishes.
        info.findViewById(R.id.filmInfoFavourite).performClick();
        info.finish();
        // Resuming the main activity has to make the list read the favourites again; without that
        // re-read the last row would still show the film instead of the no-films message.
        controller.resume();
        ClubScreens.idle();

        assertNotNull(findText(row(list, list.getAdapter().getCount() - 1), main.getString(R.string.my_elvilia_no_films)));
    }
}
