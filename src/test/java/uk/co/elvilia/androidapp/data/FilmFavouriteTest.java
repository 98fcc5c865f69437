/*
 * Checks that a film's favourite flag, set and cleared through changeFilmFavouriteInDatabase, is
 * counted by the favourites query. It also checks that the flag survives when the same film row is
 * inserted again through its item URI, as a films-by-cinema refresh does.
 */
package uk.co.elvilia.androidapp.data;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmColumns;

@RunWith(RobolectricTestRunner.class)
public class FilmFavouriteTest {

    /**
     * Counts the rows with favourite=1 and closes the cursor before returning.
     */
    private static int favourites(ContentResolver cr) {
        // MyElvilia's query of the favourite films
        Cursor c = cr.query(FilmColumns.CONTENT_URI, null, " favourite=1 ", null, "title ASC");
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void filmFavouriteTogglesAndSurvivesARefresh() {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        ContentResolver cr = app.getContentResolver();
        ContentValues film = new ContentValues();
        film.put("_id", 4711);
        film.put("title", "Night Train");
        cr.insert(ContentUris.withAppendedId(FilmColumns.CONTENT_URI, 4711), film);
        assertEquals(0, favourites(cr));

        app.changeFilmFavouriteInDatabase(4711, true);
        assertEquals(1, favourites(cr));
        // a films-by-cinema refresh writes the film again through its item URI
        film.put("title", "Night Train (2D)");
        // Inserting the same _id again with a new title must leave the count at 1; the favourite
        // set earlier is expected to survive the second insert.
        cr.insert(ContentUris.withAppendedId(FilmColumns.CONTENT_URI, 4711), film);
        assertEquals(1, favourites(cr));

        app.changeFilmFavouriteInDatabase(4711, false);
        assertEquals(0, favourites(cr));
    }
}
