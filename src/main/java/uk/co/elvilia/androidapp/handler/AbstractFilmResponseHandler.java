/*
 * Replaces the locally stored offers for one master film with those in a response. storeFilmOffers
 * first calls deleteFilmOffers, then converts the "offers" array into FilmOffer objects. It then
 * inserts each offer row and its image rows through the given ContentResolver. Offers are tied to
 * a film by the masterFilmId column, and images are tied to offers by offerId.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.model.FilmOffer;
import uk.co.elvilia.androidapp.model.FilmOfferImage;
import uk.co.elvilia.androidapp.provider.FilmContent;

abstract class AbstractFilmResponseHandler extends AbstractPerformanceResponseHandler {
    private static final String TAG = AbstractFilmResponseHandler.class.getSimpleName();

    /**
     * Removes film offers and their images from the local database
     */
    public void deleteFilmOffers(ContentResolver ctResolver, Integer masterFilmId) {
        Log.i(TAG, "Deleting film offer images by master id #" + masterFilmId);
        // Images are deleted first because their selection finds offers by masterFilmId. Once the
        // offers are gone, that subquery would match nothing and the images would stay.
        int imagesDeleted = ctResolver.delete(FilmContent.FilmOfferImages.CONTENT_URI, "offerId IN ( SELECT _id FROM FilmOffers WHERE masterFilmId=? )", new String[]{masterFilmId.toString()});
        Log.i(TAG, "# " + Integer.toString(imagesDeleted) + " images by master id #" + masterFilmId + " deleted");

        Log.i(TAG, "Deleting film offer by master id #" + masterFilmId);
        int offersDeleted = ctResolver.delete(FilmContent.FilmOffers.CONTENT_URI, "masterFilmId=?", new String[]{masterFilmId.toString()});
        Log.i(TAG, "# " + Integer.toString(offersDeleted) + " offers by master id #" + masterFilmId + " deleted");
    }

    public void storeFilmOffers(ContentResolver ctResolver, JSONObject data) throws JSONException {
        // optInt yields 0 when filmMasterId is missing, in which case the offers stored under
        // master id 0 are deleted.
        deleteFilmOffers(ctResolver, data.optInt("filmMasterId"));

        ArrayList<FilmOffer> offers = convertFilmOffers(data);
        Log.d(TAG, "Offers:" + offers.size());
        for (FilmOffer offer : offers) {
            Log.d(TAG, "Offer Id:" + offer.id);
            ContentValues values = offer.toContentValues();
            // Each offer row is inserted at a URI ending in its own _id from toContentValues,
            // while image rows go to the bare table URI.
            ctResolver.insert(ContentUris.withAppendedId(FilmContent.FilmOffers.CONTENT_URI, values.getAsLong("_id")), values);

            Log.d(TAG, "Offer hasImages:" + offer.hasImages());
            if (offer.hasImages()) {
                for (FilmOfferImage image : offer.images) {
                    values = image.toContentValues();
                    ctResolver.insert(FilmContent.FilmOfferImages.CONTENT_URI, values);
                }
            }
        }
    }

    public ArrayList<FilmOffer> convertFilmOffers(JSONObject data) throws JSONException {
        ArrayList<FilmOffer> offers = new ArrayList<FilmOffer>();
        JSONArray jsonoffers = data.optJSONArray("offers");
        if (jsonoffers != null && jsonoffers.length() > 0) {
            for (int i = 0; i < jsonoffers.length(); i++) {
                // getJSONObject throws JSONException for a non-object entry, which ends
                // storeFilmOffers after the old rows have already been deleted.
                offers.add(new FilmOffer(jsonoffers.getJSONObject(i)));
            }
        }

        return offers;
    }
}
