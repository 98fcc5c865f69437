package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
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
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceAttributeColumns;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

/**
 * Performance attributes response JSON handler, with the same rules as the film attributes one:
 * the stored attributes are replaced by those of the answer, and config's "update" action with no
 * data empties the table.
 */
public class PerformanceAttributesResponseHandler extends AbstractJSONResponseHandler {

    private static final String TAG = PerformanceAttributesResponseHandler.class.getSimpleName();

    private final ContentResolver contentResolver;

    /**
     * Set when the config carries both a non-blank msgHeader and msgBody.
     */
    public String msgHeader = null;
    public String msgText = null;

    public PerformanceAttributesResponseHandler(final ContentResolver contentResolver) {
        super();
        this.contentResolver = contentResolver;
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        Cursor cursor = null;
        try {
            final JSONObject configJSON = response.getJSONObject("config");
            final String dataHash = configJSON.getString("dataHash");
            if (configJSON.optString("msgBody", "").trim().length() > 0
                    && configJSON.optString("msgHeader", "").trim().length() > 0) {
                msgHeader = configJSON.getString("msgHeader");
                msgText = configJSON.getString("msgBody");
            }
            JSONArray attributes = response.optJSONArray("data");
            if (attributes == null) {
                if (!configJSON.optString("action", "").equals("update")) {
                    Log.i(TAG, "Empty data in performance-attributes JSON response");
                    return false;
                }
                attributes = new JSONArray();
            }
            final Set<String> toDelete = new HashSet<String>();
            cursor = contentResolver.query(PerformanceAttributeColumns.CONTENT_URI, new String[]{"_id"}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                toDelete.add(cursor.getString(0));
            }
            final ContentValues[] insertionArray = new ContentValues[attributes.length()];
            for (int i = 0; i < attributes.length(); i++) {
                final JSONObject attribute = attributes.getJSONObject(i);
                // the id is the code the show times list in their "attributes"
                final String attributeId = attribute.getString("id");
                insertionArray[i] = new ContentValues();
                insertionArray[i].put(PerformanceAttributeColumns._ID, attributeId);
                insertionArray[i].put(PerformanceAttributeColumns.NAME, attribute.getString("name"));
                toDelete.remove(attributeId);
            }
            if (insertionArray.length > 0) {
                contentResolver.bulkInsert(PerformanceAttributeColumns.CONTENT_URI, insertionArray);
            }
            for (final String attributeId : toDelete) {
                Log.i(TAG, "Deleting performance attribute #" + attributeId);
                contentResolver.delete(Uri.withAppendedPath(PerformanceAttributeColumns.CONTENT_URI, attributeId), null, null);
            }
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);
            return insertionArray.length > 0 || !toDelete.isEmpty();
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store performance-attributes response in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
}
