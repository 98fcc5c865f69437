/*
 * Robolectric tests of BookingLoginActivity against the stub API server. setUp starts the server,
 * chooses cinema 101 and stores today's listings through CinemaScreenTest's helpers, then reads
 * the originalId of film 1001's 11:30 show. open() starts the activity for that show, and login()
 * fills in the form and presses the button. The tests check the summary and the local form checks,
 * the messages and the WebView booking page that follow a good login, and the server's error
 * dialog after a bad one.
 */
package uk.co.elvilia.androidapp.cinema;

import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.StubApiServer;
import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.WebView;
import uk.co.elvilia.androidapp.activity.booking.BookingLoginActivity;
import uk.co.elvilia.androidapp.provider.PerformanceContent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.chooseCinema;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.dialogText;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.findText;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.syncToday;
import static uk.co.elvilia.androidapp.cinema.CinemaScreenTest.waitFor;

/**
 * The booking's first step for a show time of the cinema page: what is booked, the login checks,
 * the booking messages of the stand-in's booking-init and the booking page, and its error answer.
 */
@RunWith(RobolectricTestRunner.class)
public class BookingLoginTest {

    /**
     * Used both as the activity's extra and inside the expected booking page URL.
     */
    private String performanceId;

    @Before
    public void setUp() {
        StubApiServer.start();
        chooseCinema(101);
        syncToday();
        // Relies on syncToday having stored film 1001's 11:30 show for the chosen cinema; the
        // first matching row is taken.
        Cursor show = ELVILIAApplication.getInstance().getContentResolver().query(PerformanceContent.PerformanceColumns.CONTENT_URI,
                new String[]{"originalId"}, "filmId=1001 AND time='11:30'", null, null);
        show.moveToFirst();
        performanceId = show.getString(0);
        show.close();
    }

    private BookingLoginActivity open() {
        Intent intent = new Intent(ELVILIAApplication.getInstance(), BookingLoginActivity.class)
                .putExtra(Constants.EXTRA_PERFORMANCE_ID, performanceId)
                .putExtra(Constants.EXTRA_CINEMA_ID, Integer.valueOf(101))
                .putExtra(Constants.EXTRA_FILM_ID, Integer.valueOf(1001));
        // setup() takes the activity through create, start and resume, so its views are ready to
        // query.
        return Robolectric.buildActivity(BookingLoginActivity.class, intent).setup().get();
    }

    private void login(BookingLoginActivity booking, String email, String password) {
        ((EditText) booking.findViewById(R.id.bookingEmail)).setText(email);
        ((EditText) booking.findViewById(R.id.bookingPassword)).setText(password);
        // The click runs the activity's checks and, if they pass, its request.
        booking.findViewById(R.id.bookingLoginButton).performClick();
    }

    @Test
    public void theStepShowsTheShowAndRefusesAnEmptyEmailAndAWrongPasswordLength() {
        // The stored customer email is expected to prefill the email field.
        ELVILIAApplication.getInstance().getCustomerDataPrefs().edit().putString(Constants.CUSTOMER_PREFS_EMAIL, "alice@example.com").apply();
        BookingLoginActivity booking = open();
        String summary = ((TextView) booking.findViewById(R.id.bookingSummary)).getText().toString();
        assertTrue(summary, summary.startsWith("The Last Lighthouse\nELVILIA Riverside\n") && summary.contains(" 11:30"));
        EditText email = (EditText) booking.findViewById(R.id.bookingEmail);
        EditText password = (EditText) booking.findViewById(R.id.bookingPassword);
        assertEquals("alice@example.com", email.getText().toString());

        // An email of only a space is refused as missing, just as an empty one would be.
        login(booking, " ", "secret123");
        assertEquals("Email is missing.", email.getError().toString());

        // 3 and 21 characters sit just outside the allowed range of 6 to 20.
        login(booking, "alice@example.com", "abc");
        assertEquals("The password must be 6 to 20 characters long.", password.getError().toString());
        login(booking, "alice@example.com", "abcdefghijklmnopqrstu");
        assertEquals("The password must be 6 to 20 characters long.", password.getError().toString());
        // Since no attempt passed the checks, no activity was started.
        assertNull(shadowOf(booking).getNextStartedActivity());
    }

    @Test
    public void aGoodLoginShowsTheBookingMessagesAndThenTheBookingPage() throws Exception {
        final BookingLoginActivity booking = open();
        login(booking, "alice@example.com", "secret123");
        // The continue button only shows once the booking-init answer has arrived and been
        // displayed.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return booking.findViewById(R.id.bookingContinue).isShown();
            }
        });
        View messages = booking.findViewById(R.id.bookingMessages);
        assertNotNull(findText(messages, "Premiere Club"));
        assertNotNull(findText(messages, "Before you book"));
        assertNotNull(findText(messages, "Your seats are held for 10 minutes while you book."));

        booking.findViewById(R.id.bookingContinue).performClick();
        Intent page = shadowOf(booking).getNextStartedActivity();
        assertEquals(WebView.class.getName(), page.getComponent().getClassName());
        // The expected URL puts performanceId, cinema 101 and film 1001 joined with "#", encoded
        // as UTF-8 and then Base64 with no line breaks, between URL_OLS_INIT and
        // "/?bookingViaWebView=1".
        String ids = Base64.encodeToString((performanceId + "#101#1001").getBytes("UTF-8"), Base64.NO_WRAP);
        assertEquals(Constants.URL_OLS_INIT + ids + "/?bookingViaWebView=1", page.getStringExtra(Constants.EXTRA_WEBVIEW_URL));
        assertTrue(page.getBooleanExtra(Constants.EXTRA_WEBVIEW_ENABLE_JS, false));
        // The login step closes itself once the booking page has been started.
        assertTrue(booking.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsTheServersError() throws Exception {
        BookingLoginActivity booking = open();
        // "wrongpass1" has 10 characters, so it passes the local length check and reaches the
        // server, whose refusal appears in a dialog.
        login(booking, "alice@example.com", "wrongpass1");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogText("Wrong email or password.") != null;
            }
        });
        assertNull(shadowOf(booking).getNextStartedActivity());
    }
}
