/*
 * Stores the details of one film from a JSON response with a "config" object holding dataHash and
 * a "data" object. The data object becomes one details row keyed by the film id given to the
 * constructor and is inserted through the content resolver; only when that insert returns a URI
 * are the film's offers stored through the inherited storeFilmOffers. When the handler was built
 * with withCinemas true, the data's "sites" array also becomes ordered film-to-site rows. The
 * dataHash is saved as the cache entry for the request URI only after these writes.
 */
package uk.co.elvilia.androidapp.handler;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.provider.FilmContent;

/**
 * Film details response JSON handler
 * 
 */
public class FilmDetailsResponseHandler extends AbstractFilmResponseHandler {
    
    private static final String TAG = FilmDetailsResponseHandler.class
            .getSimpleName();
    
    private ContentResolver contentResolver = null;
    /**
     * Every row written here uses this id as _id; the response's own fields never supply it.
     */
    private Integer filmId;
    
    /**
     * Unboxed in handleJSONResponse to decide whether film-to-site rows are written.
     */
    private final Boolean withCinemas;
    
    /**
     * Constructor
     * 
     * @param contentResolver
     */
    public FilmDetailsResponseHandler(final ContentResolver contentResolver,
            final Integer filmId, final Boolean withCinemas) {
        super();
        this.contentResolver = contentResolver;
        this.filmId = filmId;
        this.withCinemas = withCinemas;
    }
    
    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        try {
            final JSONObject configJSON = response.getJSONObject("config");
            final String dataHash = configJSON.getString("dataHash");
            
            final JSONObject dataObjectJSON = response.optJSONObject("data");
            // A data object with one key or none counts as no new details; this returns before any
            // write and without saving the cache.
            if ((dataObjectJSON == null) || (dataObjectJSON.length() <= 1)) {
                Log.i(TAG, "No new film details for film: " + this.filmId);
                return false;
            }
            
            Log.d(TAG, "Converting film details " + this.filmId);
            final ContentValues filmDetails = jsonFilmDetailsToContentValues(
                    dataObjectJSON, dataHash);
            Log.d(TAG, "Inserting film details " + this.filmId);
            final Uri insertedUri = this.contentResolver
                    .insert(FilmContent.FilmDetailsColumns.CONTENT_URI,
                            filmDetails);
            // Offers are stored only after a successful insert; site rows and the cache below are
            // still written when the insert returns null.
            if (insertedUri != null) {
                Log.d(TAG, "Film details inserted " + insertedUri.toString());
                
                // handle all offers associated with this film
                storeFilmOffers(this.contentResolver, dataObjectJSON);
            }
            
            if (this.withCinemas) {
                final List<ContentValues> insertCinemaValues = jsonFilmDetailsToSiteList(
                        dataObjectJSON, dataHash);
                // An empty or missing sites array skips the bulk insert.
                if (insertCinemaValues.size() > 0) {
                    this.contentResolver.bulkInsert(
                            FilmContent.FilmHasSiteColumns.CONTENT_URI,
                            insertCinemaValues.toArray(new ContentValues[0]));
                }
            }
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(),
                    dataHash);
            
            return true;
            
        } catch (final JSONException e) {
            // A JSON failure leaves the cache entry for this URI untouched, and rows inserted
            // before the failure stay in place.
            Log.e(TAG, "Failed to store films details in DB", e);
        }
        
        return false;
    }
    
    /**
     * Transforms the JSON data received from the cloud for film details.
     * 
     * @param json JSON object with the film details data
     * @return ContentValues object for current film
     */
    private ContentValues jsonFilmDetailsToContentValues(final JSONObject json,
            final String dataHash) throws JSONException {
        final ContentValues currentFilmDetails = new ContentValues();
        currentFilmDetails.put("_id", this.filmId);
        // optString and optInt give an empty string or 0 for missing keys, so an absent field is
        // stored as "" or 0 rather than failing.
        final String plot = json.optString("plot");
        currentFilmDetails.put("plot", plot);
        
        String imageUrl = json.optString("imageUrl");
        // optString renders a JSON null as the text "null", which becomes a real null here; any
        // other value, including "", is stored as given.
        if ((imageUrl != null) && imageUrl.equals("null")) {
            // a string value 'null' means there is no image
            imageUrl = null;
        }
        
        // isRateable is read as an integer, so a missing key stores 0.
        currentFilmDetails.put("rateable", Integer
                .valueOf(json.optInt("isRateable")));
        currentFilmDetails.put("imageUrl", imageUrl);
        
        final String country = json.optString("country");
        currentFilmDetails.put("country", country);
        final int runningTime = json.optInt("runningTime");
        currentFilmDetails.put("runningTime", Integer.valueOf(runningTime));
        // Response keys differ from column names: customerAdvice goes into bbfcRating and casts
        // into cast.
        final String bbfcRating = json.optString("customerAdvice");
        currentFilmDetails.put("bbfcRating", bbfcRating);
        final String cast = json.optString("casts");
        currentFilmDetails.put("cast", cast);
        final String director = json.optString("director");
        currentFilmDetails.put("director", director);
        
        return currentFilmDetails;
    }
    
    /**
     * Transforms the sites of the JSON film details into film-site associations.
     * 
     * @param json JSON object with the film details data
     * @return ContentValues list of the current film's sites
     */
    private List<ContentValues> jsonFilmDetailsToSiteList(
            final JSONObject json, final String dataHash) throws JSONException {
        final List<ContentValues> currentFilmHasSites = new ArrayList<ContentValues>();
        
        final JSONArray sitesArrayJSON = json.optJSONArray("sites");
        if ((sitesArrayJSON != null) && (sitesArrayJSON.length() > 0)) {
            
            // Each element of "sites" must be numeric; getInt throws otherwise, and the exception
            // reaches the handler after the details row is already inserted.
            for (int i = 0; i < sitesArrayJSON.length(); i++) {
                
                final ContentValues filmHasSite = new ContentValues();
                filmHasSite.put("_id", this.filmId);
                filmHasSite.put("siteId", Integer.valueOf(sitesArrayJSON.getInt(i)));
                // sortOrder is the element's position, e.g. sites [12, 7] gives rows (filmId, 12,
                // 0) and (filmId, 7, 1).
                filmHasSite.put("sortOrder", Integer.valueOf(i));
                
                currentFilmHasSites.add(filmHasSite);
            }
        }
        return currentFilmHasSites;
    }
    
}
