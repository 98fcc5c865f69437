/*
 * Drives AppInitUpdateService against StubApiServer and checks two things: the status callbacks a
 * screen would receive, and the rows the sync leaves in the content provider. setUp registers a
 * StatusRecorder before any sync runs, so runSync always finishes with every status broadcast
 * delivered to it. The tests cover five cases: a full sync followed by one that finds nothing new,
 * a stopped server, no chosen location, no network, and a login whose stored access token lets the
 * sync fetch the rewards again.
 */
package uk.co.elvilia.androidapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.json.Rewards;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmAttributeColumns;
import uk.co.elvilia.androidapp.provider.FilmContent.FilmColumns;
import uk.co.elvilia.androidapp.provider.OfferContent.OfferColumns;
import uk.co.elvilia.androidapp.provider.PerformanceContent.PerformanceAttributeColumns;
import uk.co.elvilia.androidapp.provider.SiteContent.SiteColumns;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;
import uk.co.elvilia.androidapp.task.RewardsTask;

@RunWith(RobolectricTestRunner.class)
public class AppInitSyncTest {

    private ELVILIAApplication app;
    private StatusRecorder recorder;

    /**
     * The recorder must exist before runSync. Broadcasts are only handed out when the main looper
     * is idled, and only to receivers registered by then.
     */
    @Before
    public void setUp() {
        StubApiServer.start();
        app = (ELVILIAApplication) RuntimeEnvironment.getApplication();
        recorder = StatusRecorder.register(Constants.ACTION_APPINIT_STATUS);
    }

    /**
     * Runs the service on the test thread and then flushes the main looper. When this returns, the
     * recorder holds every status of that run.
     */
    private void runSync() {
        StatusRecorder.run(AppInitUpdateService.class, new Intent(app, AppInitUpdateService.class));
    }

    /**
     * The id is used both as _id and in the insert URI, and the title becomes "Film <id>". This
     * seeds rows the sync must keep or delete.
     */
    private void insertFilm(final int id) {
        final ContentValues film = new ContentValues();
        film.put("_id", id);
        film.put("title", "Film " + id);
        app.getContentResolver().insert(ContentUris.withAppendedId(FilmColumns.CONTENT_URI, id), film);
    }

    @Test
    public void syncFillsTheTablesAndThenFindsNothingNew() {
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        // a stored film the server no longer lists is removed, a listed one stays
        insertFilm(1001);
        insertFilm(9999);
        // the device is near the Riverside cinema (101)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.506);
        here.setLongitude(-0.091);
        here.setTime(System.currentTimeMillis());
        final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        runSync();

        // A single final status is expected, because results() drops running and slow calls. The
        // counts are totals for the whole table after one sync.
        assertEquals(Collections.singletonList("ok:DONE_UPDATED"), recorder.results());
        assertEquals(4, StatusRecorder.count(SiteColumns.CONTENT_URI, null));
        assertEquals(3, StatusRecorder.count(FilmAttributeColumns.CONTENT_URI, null));
        assertEquals(4, StatusRecorder.count(PerformanceAttributeColumns.CONTENT_URI, null));
        assertEquals(2, StatusRecorder.count(OfferColumns.CONTENT_URI, null));
        assertEquals(1, StatusRecorder.count(FilmColumns.CONTENT_URI, "_id=?", "1001"));
        assertEquals(0, StatusRecorder.count(FilmColumns.CONTENT_URI, "_id=?", "9999"));
        // every cinema got its distance; the nearest comes first
        assertEquals(0, StatusRecorder.count(SiteColumns.CONTENT_URI, "distanceFromGPS IS NULL"));
        // Ordering by distanceFromGPS ascending puts the nearest site first. That site must be
        // 101, with a distance below 200.
        final Cursor sites = app.getContentResolver().query(SiteColumns.CONTENT_URI, null, null, null, "distanceFromGPS ASC");
        sites.moveToFirst();
        assertEquals(101, sites.getInt(sites.getColumnIndex("_id")));
        assertTrue(sites.getFloat(sites.getColumnIndex("distanceFromGPS")) < 200);
        sites.close();
        // the stand-in offers version 3.8.0
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getString(Constants.PREFS_VERSION_UPDATE_INFO, "").contains("3.8.0"));

        // The recorder keeps its calls, so after the second run the results hold both outcomes in
        // order.
        runSync();

        assertEquals(Arrays.asList("ok:DONE_UPDATED", "ok:DONE_NOCHANGES"), recorder.results());
    }

    @Test
    public void serverDownFails() {
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        // The finally block restarts the server even if runSync throws.
        StubApiServer.stop();
        try {
            runSync();
        } finally {
            StubApiServer.start();
        }
        // A failed request produces exactly one callback, handleStatusFailed, with status FAILED.
        assertEquals(Collections.singletonList("failed:FAILED"), recorder.results());
    }

    @Test
    public void withoutChosenLocationNothingIsRequired() {
        // setChoosenLocation is never called here, so the sync reports DONE_NOTREQ as its only
        // final status.
        runSync();
        assertEquals(Collections.singletonList("ok:DONE_NOTREQ"), recorder.results());
    }

    @Test
    public void withoutConnectionTheNoConnectionHandlerIsCalled() {
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        // A null active network makes the device look offline, and the receiver routes the status
        // to handleNoConnection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        runSync();
        assertEquals(Collections.singletonList("noConnection:NO_CONNECTION"), recorder.results());
    }

    /**
     * The task receives the username and password, a token in the fourth slot, and null in the
     * other two. get waits up to 10 seconds for the background result and throws on timeout.
     * Idling the main looper afterwards runs any completion work posted there before the caller
     * checks the stored customer data.
     */
    private Rewards login(final String username, final String password) throws Exception {
        final RewardsTask task = new RewardsTask(null);
        task.execute(username, password, null, "recaptcha-token", null);
        final Rewards rewards = task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return rewards;
    }

    @Test
    public void loginStoresTheRewardsAndTheSyncFetchesThemWithTheAccessToken() throws Exception {
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        // A wrong password returns a Rewards that reports an error, and it stores no customer
        // rewards.
        final Rewards denied = login("alice@example.com", "wrong");
        assertTrue(denied.hasError());
        assertNull(app.getCustomerDataRewards());

        final Rewards rewards = login("alice@example.com", "secret123");
        assertFalse(rewards.hasError());
        assertEquals("Alice", app.getCustomerDataRewards().getCustomerFirstName());
        assertEquals("6001234567890", app.getCustomerDataPrefs().getString("customerCardId", ""));

        // only the login is kept (username and access token): the sync fetches the rewards again
        app.clearCustomerData();
        // commit writes synchronously, so the sync started next reads both the username and the
        // access token.
        app.getCustomerDataPrefs().edit().putString(Constants.CUSTOMER_PREFS_USERNAME, "alice@example.com")
                .putString(Constants.CUSTOMER_PREFS_ACCESS_TOKEN, rewards.getAccessToken()).commit();
        runSync();

        assertEquals(Collections.singletonList("ok:DONE_UPDATED"), recorder.results());
        // These values exist only because the sync fetched them with the token: the stored data
        // was cleared just before.
        assertEquals(3, app.getCustomerDataRewards().transactions.size());
        assertTrue(app.getCustomerDataRewards().getFilmsBookedAndRated().contains(1001));
    }
}
