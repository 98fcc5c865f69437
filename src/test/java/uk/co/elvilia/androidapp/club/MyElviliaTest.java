package uk.co.elvilia.androidapp.club;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.daimajia.swipe.SwipeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.fragment.MyElvilia;
import uk.co.elvilia.androidapp.provider.FilmContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uk.co.elvilia.androidapp.club.ClubScreens.findText;

@RunWith(RobolectricTestRunner.class)
public class MyElviliaTest {

    private ELVILIAApplication app;

    @Before
    public void setUp() {
        app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
    }

    @Test
    public void aFavouriteShowsWithTheOffersAndSwipingItAwayRemovesIt() {
        MainActivity main = ClubScreens.mainScreen();
        app.changeFilmFavouriteInDatabase(1002, true);

        Fragment myElvilia = ClubScreens.openFromDrawer(main, 2);
        assertTrue(myElvilia instanceof MyElvilia);
        ListView list = (ListView) myElvilia.getView().findViewById(R.id.my_elvilia_listview);
        StringBuilder rows = new StringBuilder();
        SwipeLayout film = null;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = ClubScreens.row(list, i);
            System.out.println(i + " " + row);
            if (row instanceof SwipeLayout) film = (SwipeLayout) row;
        }
        assertNotNull(film);
        assertNotNull(findText(film, "Galaxy Runners"));

        film.open();
        film.findViewById(R.id.bottom_wrapper).performClick();

        Cursor c = app.getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, null, "favourite=1", null, null);
        assertEquals(0, c.getCount());
        c.close();
        boolean empty = false;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            empty |= findText(ClubScreens.row(list, i), main.getString(R.string.my_elvilia_no_films)) != null;
        }
        assertTrue(empty);
    }
}
