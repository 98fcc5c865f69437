/*
 * Builds ContentValues rows for performances and their attribute and film-attribute links from
 * performance JSON. writeToDatabase writes them, together with film, offer and image rows, in one
 * database transaction. remainingPerformanceIds works as a set of ids to delete:
 * createPerformanceEntry removes each id it writes, and writeToDatabase deletes whatever is left
 * along with its link rows. Every insert and delete goes through contentResolver, and siteId is
 * copied into each performance row, so both must be set before use.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.DatabaseHelper;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.PerformanceContent;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.http.AbstractTypedJSONResponseHandler;

abstract class AbstractPerformanceResponseHandler extends AbstractTypedJSONResponseHandler<Boolean> {

    private static final String TAG = AbstractPerformanceResponseHandler.class.getSimpleName();

    protected ContentResolver contentResolver = null;
    protected Integer siteId;

    protected Boolean writeToDatabase(List<ContentValues> films, List<ContentValues> performances,
                                      List<ContentValues> pHasA, List<ContentValues> pHasFA,
                                      Set<Long> remainingPerformanceIds, List<ContentValues> filmOffers, List<ContentValues> filmOfferImages) {
        // Becomes true only when at least one film, performance, attribute or film-attribute row
        // is inserted. Offers, images and deletions alone leave it false.
        Boolean result = false;

        SQLiteDatabase db = DatabaseHelper.getInstance(ELVILIAApplication.getInstance()).getWritableDatabase();
        // If any insert or delete throws, setTransactionSuccessful is skipped and the finally
        // block ends the transaction without that mark. The exception still propagates.
        try {
            db.beginTransaction();

            for (ContentValues values : films) {
                // Film, performance and offer rows are inserted at a URI ending in their own _id,
                // while link and image rows go to the bare table URI.
                Uri uri = ContentUris.withAppendedId(FilmContent.FilmColumns.CONTENT_URI, values.getAsInteger("_id"));
                contentResolver.insert(uri, values);
                result = true;
            }

            // Insert performances into DB
            for (ContentValues values : performances) {
                Uri uri = ContentUris.withAppendedId(PerformanceContent.PerformanceColumns.CONTENT_URI, values.getAsLong("_id"));
                contentResolver.insert(uri, values);
                result = true;
            }

            // Insert attributes into DB
            for (ContentValues values : pHasA) {
                contentResolver.insert(PerformanceContent.PerformanceHasAttributeColumns.CONTENT_URI, values);
                result = true;
            }

            // Insert film attributes into DB
            for (ContentValues values : pHasFA) {
                contentResolver.insert(PerformanceContent.PerformanceHasFilmAttributeColumns.CONTENT_URI, values);
                result = true;
            }

            // Delete all removed performances from the DB
            if (!remainingPerformanceIds.isEmpty()) {
                for (Long id : remainingPerformanceIds) {
                    Log.i(TAG, "Deleting removed performance #" + id);

                    // Each leftover id removes the performance row, plus its attribute and
                    // film-attribute link rows, by appending the same id to each URI.
                    contentResolver.delete(ContentUris.withAppendedId(PerformanceContent.PerformanceColumns.CONTENT_URI, id), null, null);
                    contentResolver.delete(ContentUris.withAppendedId(PerformanceContent.PerformanceHasAttributeColumns.CONTENT_URI, id), null, null);
                    contentResolver.delete(ContentUris.withAppendedId(PerformanceContent.PerformanceHasFilmAttributeColumns.CONTENT_URI, id), null, null);
                }
            }

            for (ContentValues values : filmOffers) {
                Uri uri = ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, values.getAsLong("_id"));
                contentResolver.insert(uri, values);
            }

            for (ContentValues values : filmOfferImages) {
                contentResolver.insert(FilmContent.FilmOfferImages.CONTENT_URI, values);
            }

            db.setTransactionSuccessful();

        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        return result;
    }

    /**
     * Also appends the row to performances and takes id out of remainingPerformanceIds, so the id
     * escapes the later deletion. time and status use getString and throw JSONException when
     * missing, while screenName falls back to an empty string.
     */
    protected ContentValues createPerformanceEntry(String foreignKey, Long foreignKeyId, List<ContentValues> performances,
                                                   Set<Long> remainingPerformanceIds, Integer filmId, String section, Date date,
                                                   JSONObject performanceData, String originalId, Long id, Boolean isPremiere, String screenGroup) throws JSONException {
        ContentValues performance = new ContentValues();
        performance.put("_id", id);
        performance.put("originalId", originalId);
        performance.put("siteId", siteId);
        performance.put("date", PerformanceHelper.deleteTimeData(date.getTime()));
        performance.put("time", performanceData.getString("performanceTime"));
        performance.put("filmId", filmId);
        performance.put("status", performanceData.getString("status"));
        performance.put("section", section);

        if (screenGroup != null) {
            performance.put("screenGroup", screenGroup);
        }

        performance.put("screenName", performanceData.optString("screenName"));
        // An explicit isPremiere wins. Otherwise, only when the application reports a premiere
        // cinema, it is true exactly when screenName equals one fixed screen name. In all other
        // cases no isPremiere column is written.
        if (isPremiere != null) {
            performance.put("isPremiere", isPremiere);
        } else if (ELVILIAApplication.getInstance().isPremiereCinema()) {
            performance.put("isPremiere", performanceData.optString("screenName").equals("Dolby Cinema"));
        }
        performance.put(foreignKey, foreignKeyId);
        performances.add(performance);
        // to keep track of any performances that have been removed remotely;
        remainingPerformanceIds.remove(id);

        return performance;
    }

    /**
     * Adds one link row per attribute code, each keyed by the performance's _id. sortOrder starts
     * at i and rises by one, so i = 0 with "WDM,Fireworks" gives sortOrder 0 and 1. i is a boxed
     * Long parameter, so the caller never sees the increments.
     */
    protected void createPerformanceHasAttributesEntries(JSONObject performanceData, ContentValues performance,
                                                         List<ContentValues> phAEntries, Long i) throws JSONException {
        // Performance Has Attributes
        // pA items are separated by commas e.g. "attributes":"WDM,Fireworks"
        String[] attributes = splitByString(",", performanceData.getString("attributes"));
        for (String attributeId : attributes) {
            ContentValues pHa = new ContentValues();
            pHa.put("_id", performance.getAsLong("_id"));
            pHa.put("attributeId", attributeId);
            pHa.put("sortOrder", i);
            phAEntries.add(pHa);
            i++;
        }
    }

    /**
     * Works like createPerformanceHasAttributesEntries but reads filmAttributes and fills
     * filmAttributeId. An empty string adds no rows, and a missing key throws JSONException.
     */
    protected void createPerformanceHasFilmAttributesEntries(JSONObject performanceData, ContentValues performance,
                                                             List<ContentValues> phFAEntries, Long i) throws JSONException {
        // PeformanceHasFilmAttribute
        // pFA items are separated by commas e.g. "filmAttributes":"3D,DBox"
        String[] filmAttributes = splitByString(",", performanceData.getString("filmAttributes"));
        for (String filmAttributeId : filmAttributes) {
            ContentValues pHFa = new ContentValues();
            pHFa.put("_id", performance.getAsLong("_id"));
            pHFa.put("filmAttributeId", filmAttributeId);
            pHFa.put("sortOrder", i);
            phFAEntries.add(pHFa);
            i++;
        }
    }

    /**
     * Method for splitting a string by a delimiter "separator"
     *
     * @param separator the delimiter
     * @param string the string to split
     * @return An array of string elements or empty array if the string is null or empty
     */
    private String[] splitByString(String separator, String string) {
        String[] result = new String[]{};

        if (string == null || "".equals(string)) {
            return result;
        }

        // String.split drops trailing empty pieces but keeps inner ones, so "a,,b" gives three
        // elements and "a," gives one.
        if (string.contains(separator)) {
            // Check for performances with more attributes than one
            result = string.split(separator);
        } else {
            // Just one result case:
            result = new String[]{string};
        }

        return result;
    }
}
