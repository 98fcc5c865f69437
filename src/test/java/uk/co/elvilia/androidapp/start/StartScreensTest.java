/*
 * Robolectric tests of the app's first run and the screens around it, talking to StubApiServer.
 * Robolectric records the services the app starts but does not run them, so runStartedServices and
 * runService take each intent off the shadow application's queue, run it as an IntentService, and
 * then idle the main looper so the results reach the activities. The tests follow the splash
 * screen's location choice through the sync to the cinema chooser and the main screen. They also
 * cover the no-connection retry, switching to Ireland, the drawer's About and Help pages, the
 * sales banner, chooser favourites, distance sorting and permission handling, and the Luxe info
 * page.
 */
package uk.co.elvilia.androidapp.start;

import android.Manifest;
import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.About;
import uk.co.elvilia.androidapp.activity.ChooseCinema;
import uk.co.elvilia.androidapp.activity.FilmTrailer;
import uk.co.elvilia.androidapp.activity.LuxeInfo;
import uk.co.elvilia.androidapp.activity.MainActivity;
import uk.co.elvilia.androidapp.activity.SalesBanner;
import uk.co.elvilia.androidapp.activity.SplashScreen;
import uk.co.elvilia.androidapp.activity.WebView;
import uk.co.elvilia.androidapp.indexer.CinemaListAlphabetIndexer;
import uk.co.elvilia.androidapp.service.AppInitUpdateService;
import uk.co.elvilia.androidapp.service.SalesBannerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start as a new user meets it: location choice, sync, cinema chooser, main screen
 * with drawer, the sales banner and the no-connection path, against the stand-in API server.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    private ELVILIAApplication app;

    /**
     * The server is started before every test, so each test begins with the API available.
     */
    @Before
    public void setUp() {
        StubApiServer.start();
        // the main screen's listing runs in the test, so that it ends with the test and writes into no later one
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = ELVILIAApplication.getInstance();
    }

    @Test
    public void firstStartShowsTheLocationChoice() {
        // On a first run no location has been stored yet, so the splash screen shows both location
        // buttons and has not started any service.
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);

        assertTrue(splash.findViewById(R.id.location_uk).isShown());
        assertTrue(splash.findViewById(R.id.location_ire).isShown());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void choosingUkSyncsThenTheChooserListsTheUkCinemasAndOneOpensTheMainScreen() throws Exception {
        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        splash.findViewById(R.id.location_uk).performClick();
        assertEquals(Constants.APP_LOCATION.uk, app.getChoosenLocation());
        // The click stores the location and starts the sync service, which only runs when this
        // helper runs it.
        runStartedServices();

        // No cinema is selected yet, so the sync's end opens the chooser.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ChooseCinema.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        ChooseCinema chooser = Robolectric.buildActivity(ChooseCinema.class, next).setup().get();
        // The alphabetical page, with distance mode off.
        ListView list = cinemaList(chooser, false);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(text(row(list, i), R.id.choose_cinema_name));
        }
        assertEquals("[ELVILIA Harbourside Luxe, ELVILIA Kingsgate Premiere, ELVILIA Northfield, ELVILIA Riverside]",
                names.toString());

        // Row 3 of the alphabetical list is cinema 101. Clicking it makes that cinema primary and
        // starts the main screen.
        clickRow(list, 3);
        assertEquals(Integer.valueOf(101), app.getSelectedCinema(app.getContentResolver()));
        Intent main = shadowOf(chooser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertNotNull(mainActivity.findViewById(R.id.drawer_layout));
        ListView drawerList = (ListView) mainActivity.findViewById(R.id.navigation_drawer_list);
        // The navigation drawer is expected to hold four entries.
        assertEquals(4, drawerList.getAdapter().getCount());
    }

    @Test
    public void aSyncWithASelectedCinemaOpensTheMainScreen() throws Exception {
        // The data is synced and a primary cinema is set before the splash screen starts, so the
        // sync it starts ends by opening the main screen rather than the chooser.
        syncUk();
        app.changeCinemaPrimaryInDatabase(101);

        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        runStartedServices();

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutConnectionTheMainScreenOffersARetry() throws Exception {
        // a first start with the location chosen: no cinema is selected yet
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the splash screen is expected to open the main screen with
        // NO_INTERNET_CONNECTION set, rather than opening the chooser.
        shadowOf(cm).setActiveNetworkInfo(null);

        SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
        runStartedServices();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Constants.NO_INTERNET_CONNECTION, false));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewGroup snackbarLocation = (ViewGroup) main.findViewById(R.id.snackbarlocation);
        assertNotNull(findText(snackbarLocation, main.getString(R.string.no_connectivity)));
        // Services started while the main screen was set up are dropped here, so the next started
        // service checked below is the one the retry starts.
        drainStartedServices();

        findText(snackbarLocation, main.getString(R.string.snackbar_action_retry)).performClick();
        assertEquals(AppInitUpdateService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void switchingToIrelandSyncsItsCinemasAndSendsAUkCinemaToTheChooser() throws Exception {
        syncUk();
        app.changeCinemaPrimaryInDatabase(101);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services and activities started while the main screen came up, so the checks
        // below see only what the Ireland switch starts.
        drainStartedServices();
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.navigation_drawer_setting_country_ire).performClick();
        assertEquals(Constants.APP_LOCATION.ire, app.getChoosenLocation());
        // Exactly one sync runs; idling afterwards lets its result reach the main screen.
        assertEquals(1, runStartedServices(AppInitUpdateService.class));
        shadowOf(Looper.getMainLooper()).idle();

        // UK cinema 101 is no longer stored and Irish cinema 201 is, so the selected cinema has
        // gone and the main screen opens the chooser.
        assertNull(app.getSelectedCinemaName(101));
        assertEquals("ELVILIA Dublin Quays", app.getSelectedCinemaName(201));
        assertEquals(ChooseCinema.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutAndHelpOpenFromTheDrawer() throws Exception {
        syncUk();
        app.changeCinemaPrimaryInDatabase(101);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);

        main.findViewById(R.id.navigation_drawer_setting_about).performClick();
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        Activity aboutActivity = Robolectric.buildActivity(About.class, about).setup().get();
        assertEquals("Version 3.7.1", text(aboutActivity.getWindow().getDecorView(), R.id.versionText));

        main.findViewById(R.id.navigation_drawer_setting_help).performClick();
        Intent help = shadowOf(main).getNextStartedActivity();
        assertEquals(WebView.class.getName(), help.getComponent().getClassName());
        WebView webView = Robolectric.buildActivity(WebView.class, help).setup().get();
        android.webkit.WebView page = (android.webkit.WebView) webView.findViewById(R.id.webview);
        // The help page URL is the API host system property followed by the help page path.
        assertEquals(System.getProperty("elvilia.api.host") + "/webviews/help-android.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void aSalesBannerValidNowOpensOverTheMainScreenOnce() throws Exception {
        syncUk();
        app.changeCinemaPrimaryInDatabase(101);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Setting up the main screen starts SalesBannerService once. Running it opens SalesBanner
        // with a positive TargetId, which requires a banner that is valid now.
        assertEquals(1, runStartedServices(SalesBannerService.class));
        Intent banner = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SalesBanner.class.getName(), banner.getComponent().getClassName());
        assertTrue(banner.getIntExtra("TargetId", 0) > 0);

        // The main screen is paused while the banner is in front, as the system would do.
        main.pause();
        SalesBanner bannerActivity = Robolectric.buildActivity(SalesBanner.class, banner).setup().get();
        // After setup the banner's image view is expected to carry a tag.
        assertNotNull(bannerActivity.findViewById(R.id.sales_banner_image).getTag());
        bannerActivity.findViewById(R.id.sales_banner_close).performClick();
        assertTrue(bannerActivity.isFinishing());

        main.resume();
        // When the main screen resumes, no new banner service is started, so the banner is shown
        // only once.
        assertEquals(0, runStartedServices(SalesBannerService.class));
    }

    @Test
    public void aTapOnABannerWhoseFilmIsNotStoredOpensItsTrailer() throws Exception {
        syncUk();
        // Runs the banner service directly, so banner data is stored even though no cinema listing
        // has stored any films.
        runService(new Intent(app, SalesBannerService.class));
        // no cinema listing has run, so the banner's film has no row that FilmInfo could show
        SalesBanner banner = Robolectric.buildActivity(SalesBanner.class,
                new Intent(app, SalesBanner.class).putExtra("TargetId", 1)).setup().get();
        assertFalse(banner.isFinishing());

        banner.findViewById(R.id.sales_banner_image).performClick();
        assertEquals(FilmTrailer.class.getName(), shadowOf(banner).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theFavouriteButtonMovesACinemaToTheFavouritesAndBack() throws Exception {
        syncUk();
        ChooseCinema chooser = Robolectric.setupActivity(ChooseCinema.class);
        ListView list = cinemaList(chooser, false);
        // Before it is marked as a favourite, this cinema is at row 2 of the alphabetical list.
        assertEquals("ELVILIA Northfield", text(row(list, 2), R.id.choose_cinema_name));

        ((Button) row(list, 2).findViewById(R.id.choose_cinema_favourite)).performClick();
        View first = row(list, 0);
        // Once marked, it moves to row 0 under the favourites section with the button showing the
        // on label. A second click puts it back at row 2 with the off label.
        assertEquals("ELVILIA Northfield", text(first, R.id.choose_cinema_name));
        assertEquals(chooser.getString(R.string.choose_cinema_favourite_section_name), text(first, R.id.choose_cinema_section));
        assertEquals(chooser.getString(R.string.choose_cinema_favourite_on), text(first, R.id.choose_cinema_favourite));

        ((Button) first.findViewById(R.id.choose_cinema_favourite)).performClick();
        assertEquals("ELVILIA Northfield", text(row(list, 2), R.id.choose_cinema_name));
        assertEquals(chooser.getString(R.string.choose_cinema_favourite_off), text(row(list, 2), R.id.choose_cinema_favourite));
    }

    @Test
    public void theAlphabetIndexFilesACinemaWithoutANameUnderTheFirstSection() {
        // The column indices 0, 1 and 2 passed below point at name, primaryId and favID, and the
        // section letters are A and B.
        MatrixCursor cinemas = new MatrixCursor(new String[]{"name", "primaryId", "favID"});
        cinemas.addRow(new Object[]{null, null, null});
        cinemas.addRow(new Object[]{"Bath", null, null});
        CinemaListAlphabetIndexer index = new CinemaListAlphabetIndexer(cinemas, 0, 1, 2, "AB");

        // The nameless row at position 0 falls into section 0, and Bath falls into section 1, the
        // B section.
        assertEquals(0, index.getSectionForPosition(0));
        assertEquals(1, index.getSectionForPosition(1));
    }

    @Test
    public void aDeniedLocationPermissionSendsTheNearMeLinkToTheAppSettings() {
        // No location permission has been granted, so the near-me page shows its info view.
        ActivityController<ChooseCinema> controller = Robolectric.buildActivity(ChooseCinema.class).setup();
        ChooseCinema chooser = controller.get();
        View page = nearMePage(chooser).getView();
        assertTrue(page.findViewById(R.id.infoView).isShown());

        // Reports a denial for request code 1, then pauses and resumes the activity so the page
        // reads the permission state again.
        chooser.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        controller.pause().resume();

        assertTrue(text(page, R.id.permissionLink).startsWith("Open the app settings"));
    }

    @Test
    public void aGrantedLocationPermissionListsTheNearestCinemaFirstWithItsDistance() throws Exception {
        syncUk();
        // Grants the permission and places a fresh GPS fix in the shadow location manager, so the
        // near-me list can sort cinemas by their distance from that point.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5055);
        here.setLongitude(-0.09);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ActivityController<ChooseCinema> controller = Robolectric.buildActivity(ChooseCinema.class).setup();
        controller.get().onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume();

        ListView list = cinemaList(controller.get(), true);
        assertEquals("ELVILIA Riverside", text(row(list, 0), R.id.choose_cinema_name));
        // Distances are shown in miles to one decimal place: the nearest cinema is at 0.0 mi and
        // the next at 1.8 mi.
        assertEquals("0.0 mi", text(row(list, 0), R.id.choose_cinema_distance));
        assertEquals("ELVILIA Kingsgate Premiere", text(row(list, 1), R.id.choose_cinema_name));
        assertEquals("1.8 mi", text(row(list, 1), R.id.choose_cinema_distance));
    }

    @Test
    public void theLuxeButtonOfAVistaCinemaOpensTheVistaInfoAndMarksTheLuxeInfoDisplayed() throws Exception {
        syncUk();
        ChooseCinema chooser = Robolectric.setupActivity(ChooseCinema.class);
        // The cinema at row 2 is a Vista cinema; its Luxe button starts LuxeInfo with isVista set
        // to true.
        View northfield = row(cinemaList(chooser, false), 2);
        northfield.findViewById(R.id.choose_cinema_luxe_info).performClick();
        Intent info = shadowOf(chooser).getNextStartedActivity();
        assertTrue(info.getBooleanExtra("isVista", false));

        // The flag stays false until LuxeInfo is set up, and setting up that activity is what sets
        // it.
        assertFalse(app.getLuxeInfoDisplayed());
        LuxeInfo luxeInfo = Robolectric.buildActivity(LuxeInfo.class, info).setup().get();
        assertEquals(luxeInfo.getString(R.string.luxe_info_vista_text), text(luxeInfo.getWindow().getDecorView(), R.id.info_text));
        assertTrue(app.getLuxeInfoDisplayed());
    }

    // --- helpers ---

    private void syncUk() throws Exception {
        // Stores UK as the location and runs the sync service directly, outside any activity.
        app.setChoosenLocation(Constants.APP_LOCATION.uk);
        runService(new Intent(app, AppInitUpdateService.class));
    }

    /**
     * Resolves the intent's component class and requires it to be an IntentService; any other
     * class throws ClassCastException. It then runs create, handleIntent and destroy, and idles
     * the main looper so that work the service posted gets done.
     */
    private void runService(Intent intent) throws Exception {
        Class<? extends IntentService> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part for the services the app started. */
    private void runStartedServices() throws Exception {
        runStartedServices(null);
    }

    /** Runs the started services of the given class (all when null), drops the others; gives how many ran. */
    private int runStartedServices(Class<?> only) throws Exception {
        int count = 0;
        // Idling first lets the activities post the services they start before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each getNextStartedService call removes one intent from the shadow queue, so the loop
        // ends once the queue is empty. Intents for other classes are removed without being run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (only == null || only.getName().equals(intent.getComponent().getClassName())) {
                runService(intent);
                count++;
            }
        }
        return count;
    }

    /**
     * Empties the started-service queue without running anything in it.
     */
    private void drainStartedServices() {
        while (shadowOf(app).getNextStartedService() != null) {
        }
    }

    /**
     * Finds the chooser fragment whose distanceModeEnabled argument matches: true for the near-me
     * page and false for the alphabetical list.
     */
    private Fragment page(ChooseCinema chooser, boolean distanceMode) {
        for (Fragment f : chooser.getSupportFragmentManager().getFragments()) {
            if (f instanceof uk.co.elvilia.androidapp.fragment.ChooseCinema
                    && f.getArguments().getBoolean("distanceModeEnabled") == distanceMode) {
                return f;
            }
        }
        throw new AssertionError("no chooser page with distance mode " + distanceMode);
    }

    private Fragment nearMePage(ChooseCinema chooser) {
        return page(chooser, true);
    }

    private ListView cinemaList(ChooseCinema chooser, boolean distanceMode) {
        return (ListView) page(chooser, distanceMode).getView().findViewById(R.id.cinemaList);
    }

    /**
     * Binds a fresh row view with no convertView, so the row reflects the adapter's current data.
     */
    private View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Simulates a tap by passing the row view, its position and the adapter's item id to the
     * list's item click handling.
     */
    private void clickRow(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getAdapter().getItemId(position));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Searches the views depth-first and returns the first TextView whose text equals the given
     * string, or null when none matches.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
