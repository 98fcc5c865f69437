/*
 * Synchronises the stored film attributes with a server JSON response made of a "config" object
 * and an optional "data" array of id and name entries. Every stored attribute id is first
 * collected as a candidate for deletion, and each id named in the response is taken back out. The
 * listed rows are bulk-inserted and the leftover ids deleted one by one, between beginTransaction
 * and endTransaction on the helper's writable database. The config's dataHash is saved as the
 * cache entry for the request URI after the writes, and that entry is removed when JSON parsing
 * fails.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

/**
 * Film attributes response JSON handler
 *
 */
public class FilmAttributesResponseHandler extends AbstractJSONResponseHandler {
    
    private static final String TAG = FilmAttributesResponseHandler.class
            .getSimpleName();
    
    /**
     * Every query, bulk insert and delete of attribute rows goes through this resolver, which only
     * the constructor sets.
     */
    private ContentResolver contentResolver = null;
    
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd",
            Locale.UK);
    
    private SimpleDateFormat sdfOut = new SimpleDateFormat("dd/MM/yy",
            Locale.UK);
    
    /**
     * Filled only when the config carries both a non-blank msgHeader and a non-blank msgBody;
     * otherwise both keep their earlier values, null for a new handler.
     */
    public String msgHeader = null;
    public String msgText = null;
    
    /**
     * Constructor
     * 
     * @param contentResolver
     */
    public FilmAttributesResponseHandler(final ContentResolver contentResolver) {
        super();
        this.contentResolver = contentResolver;
    }
    
    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        // Declared outside the try so the finally block can close the cursor opened by either
        // branch.
        Cursor cursor = null;
        try {
            // getJSONObject and getString throw JSONException when "config" or "dataHash" is
            // missing, which lands in the catch below and removes the cached hash for this URI.
            final JSONObject configJSON = response.getJSONObject("config");
            final String dataHash = configJSON.getString("dataHash");
            // Only the exact string "update" forces a sync; a missing action defaults to the empty
            // string and counts as false.
            final boolean isUpdateRequired = configJSON.optString("action",
                    "").equals("update");
            
            // Both values are checked after trimming but stored untrimmed; e.g. a header of "  "
            // with a body of "Hi" leaves both fields unchanged.
            if ((configJSON.optString("msgBody", "").trim().length() > 0)
                    && (configJSON.optString("msgHeader", "").trim().length() > 0)) {
                this.msgHeader = configJSON.getString("msgHeader");
                this.msgText = configJSON.getString("msgBody");
            }
            
            final JSONArray dataArrayJSON = response.optJSONArray("data");
            // Without data and without a forced update there is nothing to reconcile, so no rows
            // are written and the API cache is left alone.
            if ((dataArrayJSON == null) && !isUpdateRequired) {
                Log.i(TAG, "Empty data in film-attributes JSON response");
                
                return false;
            } else if (dataArrayJSON == null) {
                // Cater for empty response data in the case of force update
                Log.i(TAG,
                        "Empty data in film-attributes JSON response, but force update");
                
                // Create empty array, to be compatible with the foreach loop
                // below
                JSONArray jsonArray = new JSONArray();
                
                // Collects every stored attribute id; because jsonArray is empty, none is taken
                // back out, so all of them are deleted below. E.g. stored ids 3, 5 and 9 give
                // three deletes and a true result.
                cursor = this.contentResolver
                        .query(FilmContent.FilmAttributeColumns.CONTENT_URI,
                                new String[] { "_id" },
                                null, null, null);
                final HashSet<Integer> toDelete = new HashSet<Integer>();
                if (cursor != null) {
                    final int idColumnIndex = cursor
                            .getColumnIndex("_id");
                    // access to the DrawableManager singleton
                    DrawableManager.getInstance();
                    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                            .moveToNext()) {
                        final int filmAttributeId = cursor
                                .getInt(idColumnIndex);
                        toDelete.add(filmAttributeId);
                    }
                }
                
                final List<ContentValues> insertedAttributes = new ArrayList<ContentValues>();
                ContentValues[] insertionArray = new ContentValues[0];
                for (int i = 0; i < jsonArray.length(); i++) {
                    final JSONObject currentJSON = jsonArray.getJSONObject(i);
                    
                    // extract the relevant film attribute information out of
                    // the JSON response
                    final ContentValues currentFilmAttribute = new ContentValues();
                    final int filmAttributeId = currentJSON.getInt("id");
                    currentFilmAttribute.put("_id", filmAttributeId);
                    final String name = currentJSON.getString("name");
                    currentFilmAttribute.put("name", name);
                    
                    insertedAttributes.add(currentFilmAttribute);
                    // remove us from the list of items to remove
                    toDelete.remove(filmAttributeId);
                }
                
                // Always false in this branch, so no bulk insert is issued.
                final boolean hasUpdated = jsonArray.length() > 0;
                
                final SQLiteDatabase db = DatabaseHelper.getInstance(
                        ELVILIAApplication.getInstance()).getWritableDatabase();
                try {
                    db.beginTransaction();
                    
                    if (hasUpdated) {
                        Log.i(TAG, "Inserting " + insertedAttributes.size()
                                + " new/updated film attributes");
                        insertionArray = insertedAttributes
                                .toArray(insertionArray);
                        this.contentResolver.bulkInsert(
                                FilmContent.FilmAttributeColumns.CONTENT_URI,
                                insertionArray);
                    }
                    if (!toDelete.isEmpty()) {
                        for (Integer currentId : toDelete) {
                            deleteFilmAttributeInDB(currentId);
                        }
                    }
                    // Reached only when nothing above threw; endTransaction in the finally block
                    // then commits, otherwise it rolls back.
                    db.setTransactionSuccessful();
                } finally {
                    if (db.inTransaction()) {
                        db.endTransaction();
                    }
                }
                
                // The hash is saved only once the transaction block has finished without an
                // exception.
                ELVILIAApplication.getInstance().saveApiCache(uri.toString(),
                        dataHash);
                
                // return true if anything has been deleted
                return !toDelete.isEmpty();
            }
            
            // query the content resolver and get cursor pointing to all of the
            // existing data
            cursor = this.contentResolver
                    .query(FilmContent.FilmAttributeColumns.CONTENT_URI,
                            new String[] { "_id" },
                            null, null, null);
            // Starts with every stored id; ids seen in the response are removed in the loop below,
            // so what remains are attributes the server no longer lists.
            final HashSet<Integer> toDelete = new HashSet<Integer>();
            if (cursor != null) {
                final int idColumnIndex = cursor
                        .getColumnIndex("_id");
                // access to the DrawableManager singleton
                DrawableManager.getInstance();
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor
                        .moveToNext()) {
                    final int filmAttributeId = cursor.getInt(idColumnIndex);
                    toDelete.add(filmAttributeId);
                }
            }
            
            final List<ContentValues> insertedAttributes = new ArrayList<ContentValues>();
            ContentValues[] insertionArray = new ContentValues[0];
            // go through the list of attributes that we have obtained
            for (int i = 0; i < dataArrayJSON.length(); i++) {
                final JSONObject currentJSON = dataArrayJSON.getJSONObject(i);
                
                // extract the relevant film attribute information out of the
                // JSON response
                final ContentValues currentFilmAttribute = new ContentValues();
                // getInt and getString throw for an entry missing "id" or "name", aborting the
                // whole response before anything is written.
                final int filmAttributeId = currentJSON.getInt("id");
                currentFilmAttribute.put("_id", filmAttributeId);
                final String name = currentJSON.getString("name");
                currentFilmAttribute.put("name", name);
                
                // Every listed attribute is re-inserted, not only new ones; e.g. stored ids 1, 2,
                // 3 and data ids 2, 4 insert 2 and 4 and delete 1 and 3. A duplicated id in the
                // data is inserted twice.
                insertedAttributes.add(currentFilmAttribute);
                // remove us from the list of items to remove
                toDelete.remove(filmAttributeId);
            }
            
            // An empty but present data array skips the insert yet still deletes every stored
            // attribute.
            final boolean hasUpdated = dataArrayJSON.length() > 0;
            
            final SQLiteDatabase db = DatabaseHelper.getInstance(
                    ELVILIAApplication.getInstance()).getWritableDatabase();
            try {
                db.beginTransaction();
                
                if (hasUpdated) {
                    Log.i(TAG, "Inserting " + insertedAttributes.size()
                            + " new/updated film attributes");
                    insertionArray = insertedAttributes.toArray(insertionArray);
                    this.contentResolver.bulkInsert(
                            FilmContent.FilmAttributeColumns.CONTENT_URI,
                            insertionArray);
                }
                // Each stale id costs one separate resolver delete.
                if (!toDelete.isEmpty()) {
                    for (Integer currentId : toDelete) {
                        deleteFilmAttributeInDB(currentId);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            
            // The returned flag reports deletions only: a pass that inserts rows but deletes none
            // returns false.
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);
            
            // return true if anything has been deleted
            return !toDelete.isEmpty();
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store film-attributes response in DB", e);
            // Removes the hash saved for this URI, so a failed store leaves no cache entry behind.
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        } finally {
            // Runs after either branch and after exceptions, closing whichever cursor was opened.
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Reached only after a JSONException, since both branches return inside the try.
        return false;
    }
    
    /**
     * Delete film attribute from the database.
     * 
     * @param filmAttributeId the film attribute identifier
     */
    private void deleteFilmAttributeInDB(final Integer filmAttributeId) {
        // Addresses a single row by appending the id to the attribute content URI, with no
        // selection arguments.
        Log.i(TAG, "Deleting film attribute #" + filmAttributeId);
        this.contentResolver.delete(
                ContentUris.withAppendedId(
                        FilmContent.FilmAttributeColumns.CONTENT_URI,
                        filmAttributeId.intValue()), null, null);
    }
}
