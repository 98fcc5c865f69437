package uk.co.elvilia.androidapp.club;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.FilmInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.fragment.WhatsOn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhatsOnTest {

    private ELVILIAApplication app;

    @Before
    public void setUp() {
        app = ClubScreens.setUp();
        ClubScreens.syncUk(app);
    }

    @Test
    public void whatsOnShowsTheFourListsAndATapOpensTheFilmInfo() {
        MainActivity main = ClubScreens.mainScreen();
        Fragment whatsOn = ClubScreens.openFromDrawer(main, 1);
        assertTrue(whatsOn instanceof WhatsOn);

        TabLayout tabs = (TabLayout) whatsOn.getView().findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            titles.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
        }
        assertEquals("TOP NEW SOON RECOMMENDED ", titles.toString());

        GridView grid = null;
        for (Fragment f : whatsOn.getChildFragmentManager().getFragments()) {
            if (f.isVisible()) grid = (GridView) f.getView().findViewById(R.id.whats_on_grid);
        }
        System.out.println("grid count " + grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            System.out.println(ClubScreens.text(grid.getAdapter().getView(i, null, grid), R.id.whats_on_film_title));
        }
        ClubScreens.clickRow(grid, 0);
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(FilmInfo.class.getName(), info.getComponent().getClassName());
        System.out.println(info.getData());
    }
}
