/*
 * Brings the local sales banner table in line with the banners of a JSON response, using the same
 * scheme as the offer handler: existing ids are read, parsed banners are bulk inserted, and ids
 * not seen again are deleted. Here each banner's id is its position in the response plus one, not
 * a value sent by the server. Its validity dates are stored as epoch milliseconds. Before a banner
 * row is deleted, its cached image files are removed by a name pattern built from its id. The data
 * hash is saved on success and removed on a JSON error.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.SalesBannerContent;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;
import uk.co.elvilia.androidapp.util.http.AbstractJSONResponseHandler;

public class GetSalesBannersResponseHandler extends AbstractJSONResponseHandler {

    /**
     * Identifiers of Sales Banner entity used in logging.
     */
    private static final String TAG = GetSalesBannersResponseHandler.class.getSimpleName();

    /**
     * The content resolver to use (it is for processing the query result).
     */
    private ContentResolver contentResolver;

    public GetSalesBannersResponseHandler(final ContentResolver cr) {
        super();
        contentResolver = cr;
    }

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri requestedUri) {
        Cursor query = null;
        try {
            final JSONObject responseConfig = response.getJSONObject("config");
            final String dataHash = responseConfig.getString("dataHash");
            final JSONArray vBanners = response.optJSONArray("data");
            // Only a missing data array stops here; an empty array deletes every stored banner and
            // its cached images.
            if(null == vBanners) {
                Log.i(TAG, "Empty data in JSON response");

                return false;
            }
            final String[] cols = new String[] {"SalesBanners._id"};
            query = contentResolver.query(SalesBannerContent.SalesBannerColumns.CONTENT_URI, cols, null, null, null);

            final Set<Integer> nonRefreshedRecordIds = new HashSet<Integer>();
            if(null != query) {
                final int idIndex = query.getColumnIndex("_id");
                query.moveToFirst();
                while (!query.isAfterLast()) {
                    nonRefreshedRecordIds.add(Integer.valueOf(query.getInt(idIndex)));
                    query.moveToNext();
                }
            }
            final Set<ContentValues> cachedSalesBannersForBulkInsert = new HashSet<ContentValues>();
            for(int i = 0; i < vBanners.length(); i++) {
                final JSONObject salesBanner = vBanners.getJSONObject(i);
                // Both dates use this pattern in the device's default time zone; a banner with
                // either date unparsable is skipped, and because its position id is then never
                // removed from the set, a stored row with that id is deleted.
                final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
                // getString throws for a missing date key, which aborts the whole response instead
                // of skipping this banner.
                final String vfd = salesBanner.getString("validFromDate");
                Date validFromDate;
                try {
                	validFromDate = sdf.parse(vfd);
                } catch (final ParseException pe) {
                	Log.i(TAG, "Wrong sales banner valid from date format '"+vfd+"' in JSON response");
                	continue;
                }
                final String vtd = salesBanner.getString("validToDate");
                Date validToDate;
                try {
                	validToDate = sdf.parse(vtd);
                } catch (final ParseException pe) {
                	Log.i(TAG, "Wrong sales banner valid to date format '"+vtd+"' in JSON response");
                	continue;
                }
                final ContentValues entity = new ContentValues();
                // Ids follow response position even when earlier banners were skipped: the third
                // entry always gets id 3. If the response shrinks from five banners to three, ids
                // 4 and 5 remain in the set and are deleted.
                final Integer bannerId = Integer.valueOf(i + 1);
                entity.put("_id", bannerId);
                entity.put("validFrom", Long.valueOf(validFromDate.getTime()));
                entity.put("validTo", Long.valueOf(validToDate.getTime()));
                // These fields are optional: a missing filmMasterId is stored as 0 and a missing
                // string as an empty string.
                entity.put("filmMasterId", Integer.valueOf(salesBanner.optInt("filmMasterId")));
                entity.put("trailerURL", salesBanner.optString("trailerURL"));
                entity.put("imageURL", salesBanner.optString("bannerURL"));
                entity.put("trackingName", salesBanner.optString("trackingEventName"));
                cachedSalesBannersForBulkInsert.add(entity);
                nonRefreshedRecordIds.remove(bannerId);
            }

            final boolean hasNewRecords = cachedSalesBannersForBulkInsert.size() > 0;
            if(hasNewRecords) {
                final int count = cachedSalesBannersForBulkInsert.size();
                Log.i(TAG, "Inserting "+count+" new/updated sales banners");
                contentResolver.bulkInsert(SalesBannerContent.SalesBannerColumns.CONTENT_URI, cachedSalesBannersForBulkInsert.toArray(new ContentValues[0]));
            }
            final boolean hasDeletedRecords = !nonRefreshedRecordIds.isEmpty();
            if(hasDeletedRecords) {
                for(final Integer id: nonRefreshedRecordIds) {
                   Log.i(TAG, "Deleting removed sales banner #"+id);
                    final Uri targetUri = ContentUris.withAppendedId(SalesBannerContent.SalesBannerColumns.CONTENT_URI, id.intValue());
                    // The cached images for a removed banner are deleted by a pattern built from
                    // its id, before the row itself is deleted.
                    DrawableManager.getInstance().deleteImageCacheFilesByPattern("^"+id+"_SALES_BANNER_.*");
                    contentResolver.delete(targetUri, null, null);
                }
            }
            ELVILIAApplication.getInstance().saveApiCache(requestedUri.toString(), dataHash);

            // True whenever at least one banner parsed or a stored id was not seen again;
            // identical data still counts as a change because it is re-inserted.
            return hasNewRecords || hasDeletedRecords;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to store sales banners in DB", e);
            ELVILIAApplication.getInstance().deleteApiCache(requestedUri.toString());
        } 
        
        finally {
        	// The cursor is closed on every exit after the query, including the JSONException
        	// path.
        	if (query != null && !query.isClosed()) {
        		query.close();
        	}
        }

        return false;
    }
}
