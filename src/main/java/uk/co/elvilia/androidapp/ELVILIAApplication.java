package uk.co.elvilia.androidapp;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.Task;

import uk.co.elvilia.androidapp.model.VersionUpdateInfo;
import uk.co.elvilia.androidapp.provider.CommonContent.ApiCallColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteFavouriteColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SitePrimaryColumns;

/**
 * The process-wide application object: app and customer preferences, the API call cache, the
 * selected cinema and the favourites, all over the app's content providers.
 */
public class ELVILIAApplication extends Application {

    private static final String TAG = ELVILIAApplication.class.getSimpleName();
    private static final String CUSTOMER_PREFS_NAME = "customerData";

    /**
     * Null until onCreate runs, so getInstance is only usable once the process's Application
     * object has been created.
     */
    private static ELVILIAApplication instance;

    public static ELVILIAApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set after super.onCreate, so getInstance hands out a fully created application object.
        instance = this;
    }

    private SharedPreferences getAppPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    //region API CACHE
    private Cursor queryApiCache(String url, String column) {
        // Returns a cursor on the first matching row, or null when the provider returns none or no
        // row matches. The caller must close it.
        Cursor c = getContentResolver().query(ApiCallColumns.CONTENT_URI, new String[]{column},
                ApiCallColumns.URL + "=?", new String[]{url}, null);
        // An empty result is closed here, so callers never have to check moveToFirst again.
        if (c != null && !c.moveToFirst()) {
            c.close();
            return null;
        }
        return c;
    }

    /**
     * The data hash stored for this exact URL, or null.
     */
    public String getApiCacheDataHash(String url) {
        Cursor c = queryApiCache(url, ApiCallColumns.DATA_HASH);
        if (c == null) return null;
        // Index 0 because the projection holds only DATA_HASH.
        String hash = c.getString(0);
        c.close();
        return hash;
    }

    /**
     * The time of the last stored call of this exact URL, 0 when it was never stored.
     */
    public long getApiCacheLastTimestamp(String url) {
        Cursor c = queryApiCache(url, ApiCallColumns.LAST_UPDATE_TS);
        if (c == null) return 0L;
        long ts = c.getLong(0);
        c.close();
        return ts;
    }

    public void saveApiCache(String url, String dataHash) {
        ContentValues values = new ContentValues();
        values.put(ApiCallColumns.URL, url);
        values.put(ApiCallColumns.DATA_HASH, dataHash);
        // cleanUpApiCache compares against this time, so every save keeps the entry alive for
        // another full lifetime.
        values.put(ApiCallColumns.LAST_UPDATE_TS, System.currentTimeMillis());
        // url is UNIQUE, so the collection insert replaces an earlier entry.
        getContentResolver().insert(ApiCallColumns.CONTENT_URI, values);
    }

    public void deleteApiCache(String url) {
        getContentResolver().delete(ApiCallColumns.CONTENT_URI, ApiCallColumns.URL + "=?", new String[]{url});
    }

    public void cleanUpApiCache() {
        // Entries stored before now minus the lifetime are deleted. The comparison is a strict <,
        // so an entry stored exactly at the cutoff survives.
        long oldest = System.currentTimeMillis() - Constants.MAX_LIFETIME_FOR_API_CALL_ENTRIES;
        getContentResolver().delete(ApiCallColumns.CONTENT_URI, ApiCallColumns.LAST_UPDATE_TS + "<?",
                new String[]{String.valueOf(oldest)});
    }
    //endregion

    //region LOCATION
    /**
     * The country chosen on the location screen, null until one is chosen.
     */
    public Constants.APP_LOCATION getChoosenLocation() {
        String location = getAppPrefs().getString(Constants.PREFS_LOCATION, null);
        // valueOf throws IllegalArgumentException when the stored name is not an APP_LOCATION
        // constant.
        return location == null ? null : Constants.APP_LOCATION.valueOf(location);
    }

    public boolean hasChoosenLocation() {
        return getChoosenLocation() != null;
    }

    public void setChoosenLocation(Constants.APP_LOCATION location) {
        // The value is stored by name() so that valueOf can read it back. A null location throws
        // NullPointerException.
        getAppPrefs().edit().putString(Constants.PREFS_LOCATION, location.name()).apply();
    }
    //endregion

    //region SELECTED CINEMA
    /**
     * The id of the primary cinema, null when none was chosen.
     */
    public Integer getSelectedCinema(ContentResolver contentResolver) {
        // Only the first row is read. changeCinemaPrimaryInDatabase clears the table before
        // inserting its one row.
        Cursor c = contentResolver.query(SitePrimaryColumns.CONTENT_URI, new String[]{SitePrimaryColumns._ID}, null, null, null);
        Integer siteId = null;
        if (c != null) {
            if (c.moveToFirst()) siteId = c.getInt(0);
            c.close();
        }
        return siteId;
    }

    public Integer getSelectedCinema(Context context) {
        return getSelectedCinema(context.getContentResolver());
    }

    /**
     * The Site row of the cinema, positioned on its first row (or empty).
     */
    public Cursor getCinemaDataCursor(int siteId) {
        // The cursor is returned even when empty. The caller must check its position and close it.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SiteColumns.CONTENT_URI, siteId), null, null, null, null);
        if (c != null) c.moveToFirst();
        return c;
    }

    private Cursor querySite(Integer siteId, String column) {
        // A null id gives no cursor, so a flag reads as false and the name as null.
        if (siteId == null) return null;
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(SiteColumns.CONTENT_URI, siteId),
                new String[]{column}, null, null, null);
        if (c != null && !c.moveToFirst()) {
            c.close();
            return null;
        }
        return c;
    }

    private boolean getSiteFlag(Integer siteId, String column) {
        Cursor c = querySite(siteId, column);
        if (c == null) return false;
        // Flags are integers and only 1 counts as true. Any other value, or a missing site, is
        // false.
        boolean flag = c.getInt(0) == 1;
        c.close();
        return flag;
    }

    public String getSelectedCinemaName(Integer siteId) {
        Cursor c = querySite(siteId, SiteColumns.NAME);
        if (c == null) return null;
        String name = c.getString(0);
        c.close();
        return name;
    }

    /**
     * The premiere club cinema is the one of Constants.PREMIERE_CINEMA.
     */
    public boolean getSelectedCinemaIsPremiere(Integer siteId) {
        // Unlike luxe and vista, this reads no site row. equals makes a null id plain false.
        return Constants.PREMIERE_CINEMA.equals(siteId);
    }

    public boolean getSelectedCinemaIsLuxe(Integer siteId) {
        return getSiteFlag(siteId, SiteColumns.IS_LUXE);
    }

    public boolean getSelectedCinemaIsVista(Integer siteId) {
        return getSiteFlag(siteId, SiteColumns.IS_VISTA);
    }

    public boolean isPremiereCinema() {
        return getAppPrefs().getBoolean(Constants.PREFS_PREMIERE_CINEMA, false);
    }

    public boolean isLuxeCinema() {
        return getAppPrefs().getBoolean(Constants.PREFS_LUXE_CINEMA, false);
    }

    public void setPremiereCinema(boolean isPremiere) {
        getAppPrefs().edit().putBoolean(Constants.PREFS_PREMIERE_CINEMA, isPremiere).apply();
    }

    public void setLuxeCinema(boolean isLuxe) {
        getAppPrefs().edit().putBoolean(Constants.PREFS_LUXE_CINEMA, isLuxe).apply();
    }

    public void setVistaCinema(boolean isVista) {
        getAppPrefs().edit().putBoolean(Constants.PREFS_VISTA_CINEMA, isVista).apply();
    }

    /**
     * Makes the cinema the only primary one; true when it was stored.
     */
    public boolean changeCinemaPrimaryInDatabase(int siteId) {
        ContentResolver cr = getContentResolver();
        // Every earlier row is deleted first, so the new cinema ends up as the only primary one.
        cr.delete(SitePrimaryColumns.CONTENT_URI, null, null);
        ContentValues values = new ContentValues();
        values.put(SitePrimaryColumns._ID, siteId);
        cr.insert(SitePrimaryColumns.CONTENT_URI, values);
        // Reads the table back to confirm the insert; false when the provider did not store the
        // row.
        return Integer.valueOf(siteId).equals(getSelectedCinema(cr));
    }

    /**
     * Toggles the cinema's favourite mark; true when it changed.
     */
    public boolean changeCinemaFavouriteInDatabase(Integer siteId) {
        ContentResolver cr = getContentResolver();
        // siteId must not be null, because it is unboxed for the URI. If a favourite row existed,
        // deleting it is the toggle; otherwise a row is inserted.
        if (cr.delete(ContentUris.withAppendedId(SiteFavouriteColumns.CONTENT_URI, siteId), null, null) > 0) {
            return true;
        }
        ContentValues values = new ContentValues();
        values.put(SiteFavouriteColumns._ID, siteId);
        // ContentResolver.insert returns null when the provider stored nothing.
        return cr.insert(SiteFavouriteColumns.CONTENT_URI, values) != null;
    }
    //endregion

    public boolean changeFilmFavouriteInDatabase(Integer filmId, boolean favourite) {
        ContentValues values = new ContentValues();
        // Written as 1 or 0 to match the == 1 reads of this column.
        values.put(FilmColumns.FAVOURITE, favourite ? 1 : 0);
        // True only when a film row with this id existed and was updated.
        return getContentResolver().update(ContentUris.withAppendedId(FilmColumns.CONTENT_URI, filmId), values, null, null) > 0;
    }

    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no active network, which counts as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    //region CUSTOMER DATA
    public SharedPreferences getCustomerDataPrefs() {
        // Customer data lives in its own private file, so clearCustomerData empties it without
        // touching the app preferences.
        return getSharedPreferences(CUSTOMER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A login is stored when a username and an access token are, which the get-rewards call needs.
     */
    public boolean hasCustomerLoginInPrefs() {
        String username = getCustomerLoginUsername();
        String accessToken = getCustomerLoginAccessToken();
        // Empty strings count as missing, just like null.
        return username != null && !username.isEmpty() && accessToken != null && !accessToken.isEmpty();
    }

    public String getCustomerLoginUsername() {
        return getCustomerDataPrefs().getString(Constants.CUSTOMER_PREFS_USERNAME, null);
    }

    public String getCustomerLoginPassword() {
        return getCustomerDataPrefs().getString(Constants.CUSTOMER_PREFS_PASSWORD, null);
    }

    public String getCustomerLoginAccessToken() {
        return getCustomerDataPrefs().getString(Constants.CUSTOMER_PREFS_ACCESS_TOKEN, null);
    }

    public void saveCustomerLoginUsername(String username) {
        getCustomerDataPrefs().edit().putString(Constants.CUSTOMER_PREFS_USERNAME, username).apply();
    }
    //endregion

    //region VERSION UPDATE
    /**
     * Stored as JSON with the keys the VersionUpdateInfo(JSONObject) constructor reads.
     */
    public void setVersionUpdateInfo(VersionUpdateInfo info) {
        // On a JSONException nothing is written, so any earlier stored info stays.
        try {
            JSONObject data = new JSONObject();
            data.put("title", info.title);
            data.put("description", info.description);
            data.put("storeUrl", info.storeUrl);
            data.put("newVersion", info.newVersion);
            data.put("reminderInterval", info.reminderInterval);
            data.put("forceUpdate", info.forceUpdate);
            getAppPrefs().edit().putString(Constants.PREFS_VERSION_UPDATE_INFO, data.toString()).apply();
        } catch (JSONException e) {
            Log.e(TAG, "Failed to store version update info", e);
        }
    }

    public void removeVersionUpdateInfo() {
        getAppPrefs().edit().remove(Constants.PREFS_VERSION_UPDATE_INFO).apply();
    }
    //endregion

    /**
     * Analytics stand-in: the screen view is only logged.
     */
    public void trackScreenView(Activity activity, String screenName) {
        Log.d(TAG, "Screen view: " + screenName + " (" + (activity == null ? null : activity.getClass().getSimpleName()) + ")");
    }

    //region SALES BANNER AND INFO PAGES
    /**
     * The least time between two sales banners: one a day.
     */
    private static final long SALES_BANNER_INTERVAL_MS = 1000L * 60 * 60 * 24;

    /**
     * A sales banner may be fetched and shown once a location is chosen (its API host depends on
     * it) and the last banner was shown more than a day ago.
     */
    public boolean isShowSalesBanner() {
        // With no stored time, lastShown is 0, so the first banner is due as soon as a location is
        // chosen.
        long lastShown = getAppPrefs().getLong(Constants.PREFS_SALES_BANNER_TIMESTAMP, 0L);
        // The test is a strict >. A banner shown at 10:00 is next due just after 10:00 the
        // following day, 86,400,000 ms later.
        return hasChoosenLocation() && System.currentTimeMillis() - lastShown > SALES_BANNER_INTERVAL_MS;
    }

    public void setSalesBannerTimestamp(long timestamp) {
        getAppPrefs().edit().putLong(Constants.PREFS_SALES_BANNER_TIMESTAMP, timestamp).apply();
    }

    public boolean getLuxeInfoDisplayed() {
        return getAppPrefs().getBoolean(Constants.PREFS_LUXE_INFO_DISPLAYED, false);
    }

    public void setLuxeInfoDisplayed(boolean displayed) {
        getAppPrefs().edit().putBoolean(Constants.PREFS_LUXE_INFO_DISPLAYED, displayed).apply();
    }

    public void setPremiereInfoDisplayed(boolean displayed) {
        getAppPrefs().edit().putBoolean(Constants.PREFS_PREMIERE_INFO_DISPLAYED, displayed).apply();
    }
    //endregion

    /**
     * Forgets the stored customer login and the customer's data (the drawer's "clear").
     */
    public void clearCustomerData() {
        // Drops every key in the customer file: username, password, access token, card id and
        // rewards.
        getCustomerDataPrefs().edit().clear().apply();
    }

    /**
     * Asks the reCAPTCHA service for a token for the members' login.
     */
    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(Context context) {
        // The site key comes from resources. The returned task completes later with the token
        // response.
        return SafetyNet.getClient(context).verifyWithRecaptcha(context.getString(R.string.recaptcha_site_key));
    }

    /**
     * The icon of a UK (BBFC) or Irish (IFCO) certificate; an unknown one gets the "to be
     * classified" icon.
     */
    public int certStringToImageResource(String certificate) {
        // A null certificate throws NullPointerException. Trimming and upper-casing with
        // Locale.ENGLISH make " 12a" match "12A" whatever the device locale is.
        switch (certificate.trim().toUpperCase(java.util.Locale.ENGLISH)) {
            case "U": return R.drawable.cert_u;
            case "G": return R.drawable.cert_g;
            case "PG": return R.drawable.cert_pg;
            case "12": return R.drawable.cert_12;
            case "12A": return R.drawable.cert_12a;
            case "15": return R.drawable.cert_15;
            case "15A": return R.drawable.cert_15a;
            case "16": return R.drawable.cert_16;
            case "18": return R.drawable.cert_18;
            default: return R.drawable.cert_tbc;
        }
    }

    /**
     * The icon of a film attribute id (2 subtitled, 17 audio described, 21 relaxed screening); 0
     * when it has none.
     */
    public int attributeIdToImageResource(int filmAttributeId) {
        switch (filmAttributeId) {
            case 2: return R.drawable.film_attribute_subtitled;
            case 17: return R.drawable.film_attribute_audio_described;
            case 21: return R.drawable.film_attribute_relaxed;
            // Resource ids are never 0, so 0 means "no icon".
            default: return 0;
        }
    }

    //region CUSTOMER REWARDS
    private static final String CUSTOMER_PREFS_REWARDS = "rewardsData";

    /**
     * The member's last get-rewards data, null when none is stored.
     */
    public uk.co.elvilia.androidapp.json.Rewards getCustomerDataRewards() {
        // Kept in the customer file, so clearCustomerData removes it as well.
        String json = getCustomerDataPrefs().getString(CUSTOMER_PREFS_REWARDS, null);
        try {
            // Stored text that no longer parses as JSON is logged and treated as no rewards.
            return json == null ? null : new uk.co.elvilia.androidapp.json.Rewards(new JSONObject(json));
        } catch (JSONException e) {
            Log.e(TAG, "Stored rewards data is no JSON", e);
            return null;
        }
    }

    /**
     * Stores the rewards with the member's card id and access token, which the next get-rewards
     * call sends.
     */
    public void setCustomerDataRewards(uk.co.elvilia.androidapp.json.Rewards rewards) {
        // A single editor writes rewards, card id and access token together in one apply.
        getCustomerDataPrefs().edit()
                .putString(CUSTOMER_PREFS_REWARDS, rewards.toString())
                .putString(Constants.CUSTOMER_PREFS_OPC_CARD, rewards.getCustomerCardId())
                .putString(Constants.CUSTOMER_PREFS_ACCESS_TOKEN, rewards.getAccessToken())
                .apply();
    }
    //endregion
}
