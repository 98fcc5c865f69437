package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

/**
 * Replaces the stored cinemas with those of the all-cinemas answer. Each site is written to its
 * own URI, so a stored row is updated and keeps its distance.
 */
public class AllCinemasResponseHandler extends AbstractJSONResponseHandler {

    private static final String TAG = AllCinemasResponseHandler.class.getSimpleName();

    private final ContentResolver contentResolver;

    public AllCinemasResponseHandler(final ContentResolver contentResolver) {
        super();
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        Cursor cursor = null;
        try {
            final String dataHash = response.getJSONObject("config").getString("dataHash");
            final JSONArray sites = response.optJSONArray("data");
            if (sites == null) {
                Log.i(TAG, "Empty data in all-cinemas JSON response");
                return false;
            }
            // stored sites that the answer no longer lists are deleted
            final Set<Integer> removedSiteIds = new HashSet<Integer>();
            cursor = contentResolver.query(SiteColumns.CONTENT_URI, new String[]{"Site._id"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                removedSiteIds.add(cursor.getInt(0));
            }
            final ContentValues[] siteValues = new ContentValues[sites.length()];
            for (int i = 0; i < sites.length(); i++) {
                final JSONObject site = sites.getJSONObject(i);
                final ContentValues values = new ContentValues();
                values.put(SiteColumns._ID, site.getInt("id"));
                values.put(SiteColumns.NAME, site.getString("name"));
                values.put(SiteColumns.SITE_ADDRESS1, site.optString("siteAddress1"));
                values.put(SiteColumns.POST_CODE, site.optString("postCode"));
                values.put(SiteColumns.LATITUDE, site.getDouble("latitude"));
                values.put(SiteColumns.LONGITUDE, site.getDouble("longitude"));
                values.put(SiteColumns.IS_LUXE, site.optBoolean("isLuxe") ? 1 : 0);
                values.put(SiteColumns.IS_VISTA, site.optBoolean("isVista") ? 1 : 0);
                siteValues[i] = values;
                removedSiteIds.remove(site.getInt("id"));
            }
            for (final ContentValues values : siteValues) {
                contentResolver.insert(ContentUris.withAppendedId(SiteColumns.CONTENT_URI, values.getAsInteger(SiteColumns._ID)), values);
            }
            for (final Integer siteId : removedSiteIds) {
                Log.i(TAG, "Deleting removed site #" + siteId);
                contentResolver.delete(ContentUris.withAppendedId(SiteColumns.CONTENT_URI, siteId), null, null);
            }
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);
            return siteValues.length > 0 || !removedSiteIds.isEmpty();
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store all-cinemas response in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
