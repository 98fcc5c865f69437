/*
 * Brings the local offer table in line with the offers list of a JSON response. It first reads
 * every existing offer id into a set. Each parsed offer is then queued for one bulk insert and its
 * id is taken out of that set. Whatever ids remain afterwards are deleted one by one through
 * per-id URIs. On success the response's data hash is saved under the request URI; a JSON error
 * removes that entry instead.
 */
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
import uk.co.elvilia.androidapp.provider.OfferContent;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

public class GetOffersResponseHandler extends AbstractJSONResponseHandler {

    /**
     * Identifiers of Offer entity used in logging.
     */
    private static final String TAG = GetOffersResponseHandler.class.getSimpleName();

    /**
     * The content resolver to use (it is for processing the query result).
     */
    private ContentResolver contentResolver;

    public GetOffersResponseHandler(final ContentResolver cr) {
        super();
        contentResolver = cr;
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri requestedUri) {
        Cursor query = null;
        try {
            final JSONObject responseConfig = response.getJSONObject("config");
            final String dataHash = responseConfig.getString("dataHash");
            final JSONArray vOffers = response.optJSONArray("data");
            // Only a missing data array stops here with no change; an empty array goes on, leaves
            // every existing id in the set and so deletes every stored offer.
            if(null == vOffers) {
                Log.i(TAG, "Empty data in JSON response");

                return false;
            }
            final String[] cols = new String[] {"Offer._id"};
            query = contentResolver.query(OfferContent.OfferColumns.CONTENT_URI, cols, null, null, null);

            final Set<Integer> nonRefreshedRecordIds = new HashSet<Integer>();
            if(null != query) {
                final int idIndex = query.getColumnIndex("_id");
                // On an empty cursor moveToFirst leaves it after the last row, so the loop does
                // not run and the set stays empty.
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    nonRefreshedRecordIds.add(Integer.valueOf(query.getInt(idIndex)));
                    query.moveToNext();
                }
            }
            // ContentValues compares by content, so two identical offers in the response become a
            // single row.
            final Set<ContentValues> cachedOffersForBulkInsert = new HashSet<ContentValues>();
            for (int i = 0; i < vOffers.length(); i++) {
                final JSONObject offer = vOffers.getJSONObject(i);
                final ContentValues entity = new ContentValues();
                // offerId and offerTitle are required: a missing one throws before anything is
                // written, so the table is left as it was and the cache entry is removed.
                final Integer offerId = Integer.valueOf(offer.getInt("offerId"));
                entity.put("_id", offerId);
                entity.put("title", offer.getString("offerTitle"));
                entity.put("text", offer.optString("offerText"));
                entity.put("imageURL", offer.optString("offerImage"));
                cachedOffersForBulkInsert.add(entity);
                nonRefreshedRecordIds.remove(offerId);
            }

            final boolean hasNewRecords = cachedOffersForBulkInsert.size() > 0;
            if(hasNewRecords) {
                final int count = cachedOffersForBulkInsert.size();
                Log.i(TAG, "Inserting "+count+" new/updated offers");
                contentResolver.bulkInsert(OfferContent.OfferColumns.CONTENT_URI, cachedOffersForBulkInsert.toArray(new ContentValues[0]));
            }
            final boolean hasDeletedRecords = !nonRefreshedRecordIds.isEmpty();
            if(hasDeletedRecords) {
                for(final Integer id: nonRefreshedRecordIds) {
                    Log.i(TAG, "Deleting removed offer #"+id);
                    final Uri targetUri = ContentUris.withAppendedId(OfferContent.OfferColumns.CONTENT_URI, id.intValue());
                    contentResolver.delete(targetUri, null, null);
                }
            }
            ELVILIAApplication.getInstance().saveApiCache(requestedUri.toString(), dataHash);

            // True whenever the response lists any offer, since every listed offer is bulk
            // inserted again even if the stored rows already match.
            return hasNewRecords || hasDeletedRecords;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store offers in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(requestedUri.toString());
        }

        finally {
        	// The cursor is closed on every exit after the query, including the error path.
        	if (query != null && !query.isClosed()) {
        		query.close();
        	}
        }
        
        return false;
    }
}
