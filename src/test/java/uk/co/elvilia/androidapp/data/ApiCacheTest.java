/*
 * Checks the application's API cache, which stores a data hash and a last-update time for each
 * URL. A second save overwrites the first, and unknown URLs give null and 0. cleanUpApiCache
 * deletes entries older than MAX_LIFETIME_FOR_API_CALL_ENTRIES and keeps fresh ones. An update
 * through the collection URI follows the caller's selection, and deleteApiCache removes a single
 * entry.
 */
package uk.co.elvilia.androidapp.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.CommonContent.ApiCallColumns;

@RunWith(RobolectricTestRunner.class)
public class ApiCacheTest {

    private static final String URL = "http://127.0.0.1:18080/uk/android-3.7.1/api/all-cinemas";

    @Test
    public void cacheAnswersSavedUrlsAndForgetsOldEntries() {
        ELVILIAApplication app = ELVILIAApplication.getInstance();
        // Taken before the saves, so the stored timestamp can be compared against it without
        // knowing the exact time of the save.
        long before = System.currentTimeMillis();
        app.saveApiCache(URL, "hash1");
        app.saveApiCache(URL, "hash2");

        assertEquals("hash2", app.getApiCacheDataHash(URL));
        assertTrue(app.getApiCacheLastTimestamp(URL) >= before);
        assertNull(app.getApiCacheDataHash(URL + "/x"));
        assertEquals(0L, app.getApiCacheLastTimestamp(URL + "/x"));

        // an entry older than the lifetime, as left by a fetch long ago
        ContentValues old = new ContentValues();
        old.put(ApiCallColumns.URL, URL + "/old");
        old.put(ApiCallColumns.DATA_HASH, "h");
        // Dated one second beyond the lifetime, so the cleanup has to treat it as expired.
        old.put(ApiCallColumns.LAST_UPDATE_TS, before - Constants.MAX_LIFETIME_FOR_API_CALL_ENTRIES - 1000);
        app.getContentResolver().insert(ApiCallColumns.CONTENT_URI, old);

        app.cleanUpApiCache();
        assertEquals(0L, app.getApiCacheLastTimestamp(URL + "/old"));
        assertEquals("hash2", app.getApiCacheDataHash(URL));
        Cursor c = app.getContentResolver().query(ApiCallColumns.CONTENT_URI, null, null, null, null);
        // A single row is left: both saves under URL share one row, and the old entry is gone.
        assertEquals(1, c.getCount());
        c.close();

        // an update through the collection URI by the caller's selection
        ContentValues hash = new ContentValues();
        hash.put(ApiCallColumns.DATA_HASH, "hash3");
        // The update goes through the collection URI and changes only the row that matches URL,
        // returning a count of 1.
        assertEquals(1, app.getContentResolver().update(ApiCallColumns.CONTENT_URI, hash, ApiCallColumns.URL + "=?", new String[]{URL}));
        assertEquals("hash3", app.getApiCacheDataHash(URL));

        app.deleteApiCache(URL);
        assertEquals(0L, app.getApiCacheLastTimestamp(URL));
    }
}
