/*
 * Keeps sales banners up to date and picks one to show. doHandleIntent broadcasts RUNNING, then
 * refreshes the banner table from the API when isGetSalesBannersCallNecessary reports stale or
 * missing data. It then queries the banners valid at the current time and picks one at random. It
 * starts loading that banner's image and broadcasts DONE_UPDATED with the banner's _id, or
 * broadcasts FAILED when no banner is valid or any step throws. The wait thread, the duration log
 * and closing the cursor are handled in a single finally block.
 */
package uk.co.elvilia.androidapp.service;

import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.GetSalesBannersResponseHandler;
import uk.co.elvilia.androidapp.provider.SalesBannerContent;
import uk.co.elvilia.androidapp.util.drawable.DrawableManager;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

public class SalesBannerService extends AbstractUpdateService<AbstractUpdateService.UpdateServiceSimpleStatus> {

    private static final String TAG = SalesBannerService.class.getSimpleName();

    /**
     * Passed to WaitThread here; FilmDetailService uses the no-argument constructor.
     */
    private static final int DEFAULT_WAIT_MS = 2500;

    /**
     * Nothing in this class changes this flag, so the cached dataHash is added whenever one
     * exists.
     */
    private boolean dataHashEnabled = true;

    public SalesBannerService() {
        super(TAG);
    }

    @Override
    protected void doHandleIntent(Intent intent) {
        sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.RUNNING);

        // This start time is used only for the duration logged in the finally block.
        long timestamp = System.currentTimeMillis();
        waitThread = new WaitThread(DEFAULT_WAIT_MS);
        waitThread.start();

        if (isGetSalesBannersCallNecessary()) {
            final HttpPost getSalesBannersPost = getGetSalesBannersPost();
            final GetSalesBannersResponseHandler gsbResponseHandler =
                    new GetSalesBannersResponseHandler(getContentResolver());

            new UriRequestTask(getSalesBannersPost, gsbResponseHandler, this).run();
        }

        // The query runs whether or not the API call was made or succeeded, so banners already
        // stored can still be shown.
        String[] projection = new String[]{"_id", "imageURL"};
        long now = System.currentTimeMillis();
        // The same instant fills both placeholders, so a banner qualifies only when validFrom <
        // now < validTo, both strictly; a banner whose validFrom equals now is excluded.
        String[] selectionArgs = new String[]{String.valueOf(now), String.valueOf(now)};
        Cursor cursor = getContentResolver().query(SalesBannerContent.SalesBannerColumns.CONTENT_URI,
            projection,
            "validFrom < ? AND validTo > ?",
            selectionArgs,
            null);
        try {
            // Throwing here routes the empty case into the same catch block as any other error,
            // which broadcasts FAILED.
            if (cursor == null || cursor.getCount() <= 0) {
                throw new Exception("No data found!");
            }

            // pick one of the currently valid banners at random
            Random random = new Random();
            // The count is at least 1 at this point, as Random.nextInt requires; for 3 valid rows
            // the position is 0, 1 or 2.
            int randomCursorPosition = random.nextInt(cursor.getCount());
            cursor.moveToPosition(randomCursorPosition);

            final Integer cursorId = cursor.getInt(cursor.getColumnIndex("_id"));
            final String imageUri = cursor.getString(cursor.getColumnIndex("imageURL"));
            // The image is requested under the banner's _id and the "SALES_BANNER" group.
            DrawableManager.getInstance().loadDrawable(cursorId.toString(), "SALES_BANNER", imageUri);

            // The selected _id is attached to the DONE_UPDATED broadcast.
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.DONE_UPDATED, cursorId);
        } catch (Exception e) {
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);
        } finally {
            Log.d(TAG, "duration: " + (System.currentTimeMillis() - timestamp) + " ms");
            waitThread.interrupt();
            if (cursor != null) cursor.close();
        }
    }

    /**
     * <p>
     * Builds the POST method with preset parameters to call get-sales-banner API method.
     * </p>
     *
     * @return prepared {@link HttpPost}
     */
    private HttpPost getGetSalesBannersPost() {
        final String getSalesBannersApiUrl = Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-sales-banner");
        final String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(getSalesBannersApiUrl);
        final HttpPost method = new HttpPost(getSalesBannersApiUrl);

        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "0.1"));
        params.add(new BasicNameValuePair("r", "1242"));
        // Unlike the film calls, the dataHash parameter is omitted entirely when no hash is
        // cached, instead of being sent as null.
        if (dataHashEnabled) {
            if (dataHash != null) {
                Log.d(TAG, "Use dataHash: " + dataHash);
                params.add(new BasicNameValuePair("dataHash", dataHash));
            }
        }

        try {
            method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            final String message = "Failed to build POST parameters getSalesBanners API call: " + e.getMessage();
            Log.e(TAG, message, e);
            throw new RuntimeException(message, e);
        }

        return method;
    }

    private boolean isGetSalesBannersCallNecessary() {
        Log.i(TAG, "Checking whether a get-sales-banner call is necessary");
        final String getSalesBannersApiUrl = Constants.formatLocationApiUrl("%s/android-3.7.1/api/get-sales-banner");
        final Long timestamp = ELVILIAApplication.getInstance().getApiCacheLastTimestamp(getSalesBannersApiUrl);

        // A URL never fetched has timestamp 0, so the first run always calls.
        long timeAgo = System.currentTimeMillis() - timestamp;
        // A call is needed when the last fetch is older than the configured interval.
        boolean necessary = timeAgo > Constants.UPDATE_INTERVAL_FOR_CALL_GET_SALES_BANNERS;

        Log.i(TAG, String.format("Call get-sales-banner is%s necessary (by timestamp), last call is %d ms ago",
            (necessary ? "" : " not"),
            timeAgo));

        if (necessary) {
            return true;
        }

        String[] projection = new String[]{"SalesBanners._id"};

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(SalesBannerContent.SalesBannerColumns.CONTENT_URI, projection, null, null, null);

            // Even when the timestamp is fresh, an empty banner table forces a call, so there is
            // something to display.
            if (cursor == null || cursor.getCount() == 0) {
                return true;
            }

            return false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public String getStatusNotifyActionName() {
        return "sales_banner_status";
    }
}
