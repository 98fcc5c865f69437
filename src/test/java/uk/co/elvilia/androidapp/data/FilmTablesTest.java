/*
 * Writes, reads, updates and deletes rows in the film tables through their content URIs: films,
 * film-to-site links, What's On entries, film offers and offer images. The first test writes the
 * same rows twice, as two refreshes would, and checks that each table still holds one copy and
 * that the join queries used by the grid and list adapters find the film and its offer. The second
 * test checks that item and collection URIs query, sort, update and delete only their own table,
 * following the caller's arguments.
 */
package uk.co.elvilia.androidapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.FilmContent;

/**
 * The handlers write these tables again on every refresh through collection URIs, and the screens
 * read them in joins by unqualified names.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmTablesTest {

    /**
     * Builds ContentValues from alternating key and value arguments. Every value is stored as its
     * string form, so numbers arrive as text. An odd number of arguments throws
     * ArrayIndexOutOfBoundsException when the last key is read, and a key that is not a String
     * throws ClassCastException. PerformanceTablesTest reuses this helper.
     */
    static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return v;
    }

    /**
     * Returns the row count and closes the cursor, so a query can be wrapped in it inline.
     */
    private static int count(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void refreshedRowsAreNotDuplicatedAndJoinsReadTheFilmAndOffer() {
        ContentResolver cr = ELVILIAApplication.getInstance().getContentResolver();
        cr.insert(ContentUris.withAppendedId(FilmContent.FilmColumns.CONTENT_URI, 7), values("_id", 7, "title", "Film"));
        // Two passes write identical rows; the counts below show whether the second pass added
        // duplicates.
        for (int refresh = 0; refresh < 2; refresh++) {
            cr.bulkInsert(FilmContent.FilmHasSiteColumns.CONTENT_URI, new ContentValues[]{
                    values("_id", 7, "siteId", 1, "sortOrder", 0), values("_id", 7, "siteId", 2, "sortOrder", 1)});
            cr.insert(FilmContent.WhatsOnFilmColumns.CONTENT_URI, values("filmMasterID", 7, "whatsOnType", 0, "position", 1));
            cr.insert(ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, 99),
                    values("_id", 99, "masterFilmId", 7, "title", "Win", "type", "competition", "validTo", 1));
            cr.insert(FilmContent.FilmOfferImages.CONTENT_URI, values("offerId", 99, "format", "460x260", "url", "u"));
        }

        // After both refreshes film 7 has two site links, for sites 1 and 2, not four.
        assertEquals(2, count(cr.query(ContentUris.withAppendedId(FilmContent.FilmHasSiteColumns.CONTENT_URI, 7), null, null, null, null)));
        assertEquals(1, count(cr.query(ContentUris.withAppendedId(FilmContent.FilmColumns.CONTENT_URI, 7), null, null, null, null)));
        // WhatsOnGrid's query
        assertEquals(1, count(cr.query(FilmContent.WhatsOnFilmColumns.CONTENT_URI, new String[]{"Film.*", "FilmOffers._id AS offerId"},
                "whatsOnType= ?", new String[]{"0"}, "position ASC")));
        // FilmListCursorAdapter's query of the offer images
        Cursor c = cr.query(FilmContent.FilmOffers.CONTENT_URI_WITH_IMAGES, null, "format=?", new String[]{"460x260"}, "validTo ASC");
        // Exactly one image in the 460x260 format is joined to offer 99, and the offer's _id and
        // title can be read from that joined row.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(99, c.getInt(c.getColumnIndex("_id")));
        assertEquals("Win", c.getString(c.getColumnIndex("title")));
        c.close();
    }

    @Test
    public void eachUriReadsSortsUpdatesAndDeletesItsOwnTable() {
        ContentResolver cr = ELVILIAApplication.getInstance().getContentResolver();
        cr.insert(ContentUris.withAppendedId(FilmContent.FilmColumns.CONTENT_URI, 7), values("_id", 7, "title", "Film"));
        cr.bulkInsert(FilmContent.FilmHasSiteColumns.CONTENT_URI, new ContentValues[]{
                values("_id", 7, "siteId", 1, "sortOrder", 0), values("_id", 7, "siteId", 2, "sortOrder", 1)});
        cr.insert(FilmContent.WhatsOnFilmColumns.CONTENT_URI, values("filmMasterID", 7, "whatsOnType", 0, "position", 1));
        cr.insert(ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, 99), values("_id", 99, "masterFilmId", 7, "title", "Win"));
        cr.insert(FilmContent.FilmOfferImages.CONTENT_URI, values("offerId", 99, "format", "460x260", "url", "u"));

        // Appending 99 to the images URI finds the image that was inserted with offerId 99.
        Cursor c = cr.query(ContentUris.withAppendedId(FilmContent.FilmOfferImages.CONTENT_URI, 99), null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("u", c.getString(c.getColumnIndex("url")));
        c.close();
        // Sorting by sortOrder descending puts site 2, whose sortOrder is 1, ahead of site 1.
        c = cr.query(ContentUris.withAppendedId(FilmContent.FilmHasSiteColumns.CONTENT_URI, 7), new String[]{"siteId"}, null, null, "sortOrder DESC");
        c.moveToFirst();
        assertEquals(2, c.getInt(0));
        c.close();

        // Each collection-URI update applies only the caller's selection and changes the one
        // matching row. The offer update uses the item URI and passes no selection.
        assertEquals(1, cr.update(FilmContent.FilmColumns.CONTENT_URI, values("title", "Film 2"), "_id=?", new String[]{"7"}));
        assertEquals(1, cr.update(FilmContent.WhatsOnFilmColumns.CONTENT_URI, values("position", 2), "filmMasterID=?", new String[]{"7"}));
        assertEquals(1, cr.update(ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, 99), values("title", "Win 2"), null, null));
        assertEquals(1, count(cr.query(FilmContent.WhatsOnFilmColumns.CONTENT_URI, null, "position=2", null, null)));
        assertEquals(1, count(cr.query(FilmContent.FilmOffers.CONTENT_URI, null, "title='Win 2'", null, null)));
        // After offer 99 is deleted, the film row is still there with its updated title.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, 99), null, null));
        assertEquals(1, count(cr.query(FilmContent.FilmColumns.CONTENT_URI, null, "title='Film 2'", null, null)));
    }
}
