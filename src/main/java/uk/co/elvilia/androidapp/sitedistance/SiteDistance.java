/*
 * getInstance keeps one instance per application context. calculateSiteDistancesForCurrentLocation
 * takes the newest last known fix and stops if the stored results are fresh and complete.
 * Otherwise it writes each site's distance through the ContentResolver and then records the time
 * and place. isFresh compares the fix with that record, which is kept as a "lat,lon" string.
 */
package uk.co.elvilia.androidapp.sitedistance;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.util.Log;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;

/**
 * Keeps Site.distanceFromGPS (metres) for the device's last known location. The time and place of
 * the last calculation are kept in the preferences; they count as fresh for
 * Constants.SITEDIST_DELAY_REQUIRED and within Constants.SITEDIST_REFRESH_MINDIST_METERS.
 */
public class SiteDistance {

    private static final String TAG = SiteDistance.class.getSimpleName();

    /**
     * This instance is shared by all callers; only the synchronized getInstance replaces it.
     */
    private static SiteDistance instance = null;

    private final Context context;

    private SiteDistance(final Context context) {
        this.context = context;
    }

    /**
     * The instance of the application context; a new application context gets a new instance.
     */
    public static synchronized SiteDistance getInstance(final Context context) {
        // The comparison is by reference. Storing getApplicationContext() means an Activity passed
        // in is not held by the static field.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SiteDistance(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True when the distances were calculated lately, near the current location.
     */
    public boolean isFreshDataAvailableForCurrentLocation() {
        final Location location = getLastKnownLocation();
        return location != null && isFresh(location);
    }

    /**
     * Calculates the distances unless they are fresh and every site has one. Without a known
     * location nothing changes.
     */
    public void calculateSiteDistancesForCurrentLocation() {
        final Location location = getLastKnownLocation();
        if (location == null) {
            Log.i(TAG, "No known location, site distances are left as they are");
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        // Even with a fresh record, any site whose distance is still NULL forces a full
        // recalculation.
        if (isFresh(location) && count(cr, SiteColumns.DISTANCE_FROM_GPS + " IS NULL") == 0) {
            Log.i(TAG, "Site distances are fresh");
            return;
        }
        final Cursor cursor = cr.query(SiteColumns.CONTENT_URI, new String[]{"Site._id", SiteColumns.LATITUDE, SiteColumns.LONGITUDE}, null, null, null);
        if (cursor == null) {
            return;
        }
        // A single one-element array is reused for every site; distanceBetween writes the metres
        // into index 0.
        final float[] distance = new float[1];
        while (cursor.moveToNext()) {
            // The column indexes follow the projection: 0 is the id, 1 the latitude, 2 the
            // longitude.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), cursor.getDouble(1), cursor.getDouble(2), distance);
            final ContentValues values = new ContentValues();
            values.put(SiteColumns.DISTANCE_FROM_GPS, distance[0]);
            cr.update(ContentUris.withAppendedId(SiteColumns.CONTENT_URI, cursor.getInt(0)), values, null, null);
        }
        // The preferences are written only after every row has been updated. A null cursor returns
        // earlier and leaves the old record in place.
        cursor.close();
        // Doubles join with '.', never a locale separator, so isFresh can split the string on the
        // comma. For example, 51.5 and -0.12 are stored as "51.5,-0.12".
        getPrefs().edit().putLong(Constants.PREF_SITEDIST_LASTTS, System.currentTimeMillis())
                .putString(Constants.PREF_SITEDIST_LASTLOC, location.getLatitude() + "," + location.getLongitude()).apply();
    }

    private boolean isFresh(final Location location) {
        final String lastLocation = getPrefs().getString(Constants.PREF_SITEDIST_LASTLOC, null);
        // Without a stored place the data is stale. The timestamp defaults to 0, which makes the
        // age the whole current time and so always too old.
        if (lastLocation == null
                || System.currentTimeMillis() - getPrefs().getLong(Constants.PREF_SITEDIST_LASTTS, 0L) > Constants.SITEDIST_DELAY_REQUIRED) {
            return false;
        }
        final String[] latLon = lastLocation.split(",");
        final float[] distance = new float[1];
        Location.distanceBetween(Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), location.getLatitude(), location.getLongitude(), distance);
        // The boundary is inclusive: a move of exactly SITEDIST_REFRESH_MINDIST_METERS still
        // counts as fresh.
        return distance[0] <= Constants.SITEDIST_REFRESH_MINDIST_METERS;
    }

    private static int count(final ContentResolver cr, final String selection) {
        final Cursor cursor = cr.query(SiteColumns.CONTENT_URI, new String[]{"Site._id"}, selection, null, null);
        // A null cursor counts as 0, so it cannot trigger a recalculation.
        final int count = (cursor == null) ? 0 : cursor.getCount();
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * The newest last known location of the enabled providers; null without one or without the
     * location permission.
     */
    private Location getLastKnownLocation() {
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        try {
            // Only enabled providers are checked, and the newest fix wins by getTime, whatever its
            // accuracy.
            for (final String provider : locationManager.getProviders(true)) {
                final Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (final SecurityException e) {
            Log.i(TAG, "No location permission");
            return null;
        }
        return best;
    }

    private SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
