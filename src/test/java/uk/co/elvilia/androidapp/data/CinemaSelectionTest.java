/*
 * Exercises how the application marks cinemas as primary and favourite in the Site table, and how
 * the chooser's sort puts marked cinemas first. Three sites are inserted; one is made favourite
 * and another primary. The query ordered by priID, favID and name must then return the primary
 * cinema, then the favourite, then the rest. The selected-cinema lookups follow the primary mark,
 * including after a different cinema becomes primary.
 */
package uk.co.elvilia.androidapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;

@RunWith(RobolectricTestRunner.class)
public class CinemaSelectionTest {

    /**
     * Inserts one Site row directly; isVista is 0 or 1 and is what getSelectedCinemaIsVista
     * reports.
     */
    private static void addSite(ContentResolver cr, int id, String name, int isVista) {
        ContentValues site = new ContentValues();
        site.put("_id", id);
        site.put("name", name);
        site.put("isVista", isVista);
        cr.insert(SiteColumns.CONTENT_URI, site);
    }

    @Test
    public void primaryAndFavouriteCinemaLeadTheChooserList() {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        ContentResolver cr = app.getContentResolver();
        addSite(cr, 1, "Aberdeen", 0);
        addSite(cr, 2, "Bath", 0);
        addSite(cr, 3, "York", 1);
        // No cinema is primary yet, so no selection is returned.
        assertNull(app.getSelectedCinema(cr));

        assertTrue(app.changeCinemaFavouriteInDatabase(2));
        assertTrue(app.changeCinemaPrimaryInDatabase(3));

        // the chooser's query: null projection, its alphabetical order
        Cursor c = cr.query(SiteColumns.CONTENT_URI, null, null, null, "priID DESC, favID DESC, name ASC");
        // priID and favID hold the site's own id when the site is marked and null otherwise.
        // SQLite sorts nulls last under DESC, so the marked rows come first.
        int idCol = c.getColumnIndex("_id");
        int priCol = c.getColumnIndex("priID");
        int favCol = c.getColumnIndex("favID");
        assertEquals(3, c.getCount());
        c.moveToPosition(0);
        assertEquals(3, c.getInt(idCol));
        assertEquals(3, c.getInt(priCol));
        c.moveToPosition(1);
        assertEquals(2, c.getInt(idCol));
        assertEquals(2, c.getInt(favCol));
        c.moveToPosition(2);
        assertEquals(1, c.getInt(idCol));
        assertTrue(c.isNull(priCol) && c.isNull(favCol));
        c.close();

        assertEquals(Integer.valueOf(3), app.getSelectedCinema(cr));
        assertEquals("York", app.getSelectedCinemaName(3));
        assertTrue(app.getSelectedCinemaIsVista(3));
        assertFalse(app.getSelectedCinemaIsVista(1));

        // choosing another cinema replaces the primary one; a second tap unmarks the favourite
        assertTrue(app.changeCinemaPrimaryInDatabase(1));
        assertEquals(Integer.valueOf(1), app.getSelectedCinema(app));
        assertTrue(app.changeCinemaFavouriteInDatabase(2));
        // Site 1 is now primary, site 3 has lost its primary mark, and the second favourite call
        // has cleared site 2, so exactly one marked row remains.
        c = cr.query(SiteColumns.CONTENT_URI, null, "favID IS NOT NULL OR priID IS NOT NULL", null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
