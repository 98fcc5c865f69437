/*
 * Robolectric tests that open the FilmInfo activity with a view intent on a film-details content
 * URI and check what it shows before and after FilmDetailService has run. Each test first picks
 * and syncs a cinema with CinemaScreenTest's helpers and then opens the screen with open. Where
 * details are needed it then calls runFilmDetailService. That helper takes the service the
 * activity started, runs it on the test thread and idles the main looper so its results reach the
 * views. The unknown-film test skips the sync and shows the other path: the screen finishes with
 * an error result and starts no service.
 */
package uk.co.elvilia.androidapp.cinema;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.ChooseCinema;
import uk.co.elvilia.androidapp.activity.FilmInfo;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.service.FilmDetailService;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.chooseCinema;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.choosePrimary;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.findText;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.syncToday;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.waitFor;

/**
 * The film info screen as the cinema page opens it: the film, its details and times from
 * FilmDetailService, favourite, a member's rating, the cinemas that show a film not shown here, and a film that
 * can't be shown.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmInfoTest {

    /**
     * Taken fresh in each setUp; the content resolver, the customer preferences and the shadow
     * that records started services all come from it.
     */
    private ELVILIAApplication app;

    @Before
    public void setUp() {
        // Started before each test so the HTTP calls made by the sync, the login request and
        // FilmDetailService get answers.
        StubApiServer.start();
        app = ELVILIAApplication.getInstance();
    }

    /**
     * The data is the film-details content URI with the id appended, so 1001 gives a URI ending in
     * "/1001", and the type is the film-details item MIME type; setup() drives create, start and
     * resume so the views exist when the activity is returned.
     */
    private FilmInfo open(int filmId) {
        Intent intent = new Intent(app, FilmInfo.class).setAction(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(FilmContent.FilmDetailsColumns.CONTENT_URI + "/" + filmId),
                        "vnd.android.cursor.item/vnd.uk.co.elvilia.androidapp.filmdetails");
        return Robolectric.buildActivity(FilmInfo.class, intent).setup().get();
    }

    /** Runs the FilmDetailService the screen started and delivers its broadcast. */
    private void runFilmDetailService(FilmInfo info) {
        // The started service is checked for both class and data URI before it runs, so a screen
        // that asks for the wrong film fails here; taking it from the shadow's queue also means a
        // later getNextStartedService sees only services started afterwards.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FilmDetailService.class.getName(), service.getComponent().getClassName());
        assertEquals(info.getIntent().getData(), service.getData());
        // buildIntentService runs handleIntent synchronously, so the service's work is done when
        // the call returns; only the looper idle after it lets posted work reach the activity.
        Robolectric.buildIntentService(FilmDetailService.class, service).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing id throws NullPointerException and a view that is not a TextView throws
     * ClassCastException, and either one fails the calling test.
     */
    private String text(FilmInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void theFilmShowsWithItsDetailsAndTimesAndCanBeMarkedFavourite() {
        chooseCinema(101);
        syncToday();
        FilmInfo info = open(1001);
        // The title is already set when the activity opens, while the plot stays empty until the
        // service has run; these two checks pin that split down.
        assertEquals("The Last Lighthouse", text(info, R.id.filmInfoTitle));
        assertEquals("", text(info, R.id.filmInfoPlot));

        runFilmDetailService(info);
        assertTrue(text(info, R.id.filmInfoPlot).startsWith("When the lighthouse is to be automated"));
        assertEquals("Director: Ruth Penrose", text(info, R.id.filmInfoDirector));
        assertEquals("Times at ELVILIA Riverside", text(info, R.id.filmInfoTimesTitle));
        // findText matches a TextView's whole text, so a time shown as part of a longer label
        // would not count.
        assertNotNull(findText(info.findViewById(R.id.filmInfoPlaytimes), "15:00"));

        Button favourite = (Button) info.findViewById(R.id.filmInfoFavourite);
        // The click is checked twice: the button label flips to the remove text, and the favourite
        // column of row 1001 in FilmContent reads 1.
        favourite.performClick();
        assertEquals(info.getString(R.string.film_info_favourite_remove), favourite.getText().toString());
        Cursor film = app.getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, new String[]{"favourite"}, "_id=1001", null, null);
        // If no row matched, moveToFirst returns false and getInt throws, failing the test.
        film.moveToFirst();
        assertEquals(1, film.getInt(0));
        film.close();
    }

    @Test
    public void theDaysOfAPremiereScreenKeepTheirWiderSpacing() {
        chooseCinema(105);
        syncToday();
        FilmInfo info = open(1002);
        runFilmDetailService(info);
        // the Dolby Cinema's (premiere) days stand 20 px apart, the other screens' days 10 px
        java.util.Set<Integer> margins = new java.util.HashSet<>();
        android.view.ViewGroup times = (android.view.ViewGroup) info.findViewById(R.id.filmInfoPlaytimes);
        // Only TextView children are read, and their top margins go into a set, so the check is on
        // which spacings occur, not how many rows have each; exactly {10, 20} fails if either is
        // missing or a third value appears.
        for (int i = 0; i < times.getChildCount(); i++) {
            if (times.getChildAt(i) instanceof TextView) {
                margins.add(((android.view.ViewGroup.MarginLayoutParams) times.getChildAt(i).getLayoutParams()).topMargin);
            }
        }
        assertEquals(new java.util.HashSet<>(Arrays.asList(10, 20)), margins);
    }

    @Test
    public void aLoggedInMemberRatesARateableFilm() throws Exception {
        chooseCinema(101);
        syncToday();
        // the member's login as the stand-in hands it out
        HttpPost login = new HttpPost(Constants.formatLocationApiUrl(Constants.API_URL_GET_REWARDS));
        login.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("username", "alice@example.com"),
                new BasicNameValuePair("password", "secret123"), new BasicNameValuePair("recaptchaToken", "t")), "UTF-8"));
        // The token is read from data.accessToken of the JSON reply and stored with the username
        // in the customer preferences before the screen opens, so FilmInfo starts with a logged-in
        // member.
        String token = UriRequestTask.executeJSONRequest(login).getJSONObject("data").getString("accessToken");
        app.getCustomerDataPrefs().edit().putString(Constants.CUSTOMER_PREFS_USERNAME, "alice@example.com")
                .putString(Constants.CUSTOMER_PREFS_ACCESS_TOKEN, token).apply();

        final FilmInfo info = open(1001);
        runFilmDetailService(info);
        assertTrue(info.findViewById(R.id.filmInfoRateBox).isShown());
        ((RatingBar) info.findViewById(R.id.filmInfoRateBar)).setRating(4);
        info.findViewById(R.id.filmInfoRateSend).performClick();
        // The send click's answer is awaited with waitFor, which keeps checking for the done text
        // under the snackbar location; only once it is seen is the rate box expected to be gone.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return findText(info.findViewById(R.id.snackbarlocation), info.getString(R.string.film_info_rate_done)) != null;
            }
        });
        assertEquals(View.GONE, info.findViewById(R.id.filmInfoRateBox).getVisibility());
    }

    @Test
    public void aFilmNotShownHereOffersTheCinemasThatShowIt() {
        chooseCinema(101);
        syncToday();
        // Making 118 primary after the sync means the film is opened against that cinema, and the
        // expected title shows it is not listed there.
        choosePrimary(118);
        FilmInfo info = open(1001);
        runFilmDetailService(info);

        assertTrue(text(info, R.id.filmInfoTimesTitle).startsWith("Not showing at ELVILIA Northfield."));
        View choose = info.findViewById(R.id.filmInfoChooseCinema);
        assertTrue(choose.isShown());
        choose.performClick();
        // The chooser must be started for a result and must carry a siteList that includes 101 and
        // the film id under filmId; -1 is only the default read when that extra is absent, so it
        // fails the check.
        ShadowActivity.IntentForResult chooser = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(ChooseCinema.class.getName(), chooser.intent.getComponent().getClassName());
        assertTrue(chooser.intent.getIntegerArrayListExtra("siteList").contains(101));
        assertEquals(1001, chooser.intent.getIntExtra("filmId", -1));

        // the chooser stores the cinema and answers 1: the film's times there show
        choosePrimary(101);
        // Result code 1 arrives with no data intent; the screen must then show 101's times at once
        // and start FilmDetailService again, which the last check reads as the next started
        // service.
        shadowOf(info).receiveResult(chooser.intent, 1, null);
        assertEquals("Times at ELVILIA Riverside", text(info, R.id.filmInfoTimesTitle));
        assertNotNull(findText(info.findViewById(R.id.filmInfoPlaytimes), "11:30"));
        assertEquals(FilmDetailService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aFilmThatDoesNotExistEndsWithTheErrorResult() {
        // No cinema is chosen or synced here; the activity must already be finishing after setup,
        // with RESULT_CODE_FINISH_WITH_ERROR, and must have started no service.
        FilmInfo info = open(424242);
        assertTrue(info.isFinishing());
        assertEquals(Constants.RESULT_CODE_FINISH_WITH_ERROR, shadowOf(info).getResultCode());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
