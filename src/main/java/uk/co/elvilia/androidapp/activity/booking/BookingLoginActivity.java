/*
 * Runs the login step of a booking. The performance, cinema and film ids from the intent drive
 * both the summary read from the content provider and the booking-init request. A login tap
 * validates the fields locally, then runs BookingInitTask, which reports back through
 * setTaskResult. The task and the activity share the task's response handler, from which the
 * activity reads the error or the messages. Depending on the result, the customer sees an alert, a
 * list of messages with a continue button, or goes straight to the booking page, which replaces
 * this activity.
 */
package uk.co.elvilia.androidapp.activity.booking;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.activity.Base;
import uk.co.elvilia.androidapp.handler.BookingInitResponseHandler;
import uk.co.elvilia.androidapp.model.BookingMessage;
import uk.co.elvilia.androidapp.model.BookingMessages;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.provider.PerformanceContent;
import uk.co.elvilia.androidapp.task.AbstractJSONTask;
import uk.co.elvilia.androidapp.task.TaskTarget;
import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;

/**
 * First step of a booking for the performanceID, cinemaID and filmID extras: shows what is
 * booked, takes the customer's email and password, posts booking-init, shows the booking
 * messages of the answer and then opens the online booking page.
 */
public class BookingLoginActivity extends Base implements View.OnClickListener, TaskTarget<Boolean> {

    /**
     * These ids pass unchanged into the summary queries, the request and the booking page; a
     * missing cinema or film extra leaves -1.
     */
    private String performanceId;
    private Integer cinemaId;
    private Integer filmId;

    private EditText email;
    private EditText password;
    private LinearLayout messagesView;
    private Button continueButton;

    /**
     * Kept so that setTaskResult can read the handler of the run that just finished; a new login
     * tap replaces it.
     */
    private BookingInitTask bookingInitTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking_login);
        initView();
        setActionBarTitle(R.string.booking_login_title);

        performanceId = getIntent().getStringExtra(Constants.EXTRA_PERFORMANCE_ID);
        cinemaId = getIntent().getIntExtra(Constants.EXTRA_CINEMA_ID, -1);
        filmId = getIntent().getIntExtra(Constants.EXTRA_FILM_ID, -1);

        ((TextView) findViewById(R.id.bookingSummary)).setText(readSummary());

        email = (EditText) findViewById(R.id.bookingEmail);
        password = (EditText) findViewById(R.id.bookingPassword);
        messagesView = (LinearLayout) findViewById(R.id.bookingMessages);
        continueButton = (Button) findViewById(R.id.bookingContinue);
        findViewById(R.id.bookingLoginButton).setOnClickListener(this);
        continueButton.setOnClickListener(this);

        android.content.SharedPreferences prefs = ELVILIAApplication.getInstance().getCustomerDataPrefs();
        // The email field is prefilled from the stored email, falling back to the stored username
        // and then to empty; the password comes from its stored value or is empty.
        email.setText(prefs.getString(Constants.CUSTOMER_PREFS_EMAIL, prefs.getString(Constants.CUSTOMER_PREFS_USERNAME, "")));
        password.setText(prefs.getString(Constants.CUSTOMER_PREFS_PASSWORD, ""));
    }

    /**
     * Film, cinema, day and time of the performance, from the database.
     */
    private String readSummary() {
        StringBuilder summary = new StringBuilder();
        // Each part is added only when its row or name is found, so a missing film, cinema or
        // performance just shortens the summary; the film title comes first, with no leading
        // newline.
        Cursor film = getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, new String[]{"title"}, "_id=?",
                new String[]{String.valueOf(filmId)}, null);
        if (film != null) {
            if (film.moveToFirst()) {
                summary.append(film.getString(0));
            }
            film.close();
        }
        String cinemaName = ELVILIAApplication.getInstance().getSelectedCinemaName(cinemaId);
        if (cinemaName != null) {
            summary.append('\n').append(cinemaName);
        }
        // Performances are matched on both the performance id and the cinema's site id.
        Cursor performance = getContentResolver().query(PerformanceContent.PerformanceColumns.CONTENT_URI,
                new String[]{"date", "time", "screenName"}, "originalId=? AND siteId=?",
                new String[]{performanceId, String.valueOf(cinemaId)}, null);
        if (performance != null) {
            if (performance.moveToFirst()) {
                // The date column holds milliseconds since the epoch and is formatted as weekday,
                // day, month and year in English, followed by the time text as stored.
                summary.append('\n').append(new SimpleDateFormat("EEE dd MMM yyyy", Locale.ENGLISH).format(new Date(performance.getLong(0))))
                        .append(' ').append(performance.getString(1));
                String screen = performance.getString(2);
                if (screen != null && !screen.isEmpty()) {
                    summary.append('\n').append(screen);
                }
            }
            performance.close();
        }
        return summary.toString();
    }

    @Override
    public void onClick(View view) {
        // Only the continue and login buttons have this listener, so any view other than continue
        // counts as a login tap.
        if (view.getId() == R.id.bookingContinue) {
            openBookingPage();
        } else if (checkLoginData()) {
            // Hides the keyboard and shows progress before the task runs; setTaskResult hides the
            // progress again.
            hideKeyboard(password);
            showProgress(R.string.booking_login_processing);
            bookingInitTask = new BookingInitTask(this, performanceId, cinemaId, filmId);
            // The email is trimmed and the password is sent as typed; createRequest reads them in
            // this order as params[0] and params[1].
            bookingInitTask.execute(email.getText().toString().trim(), password.getText().toString());
        }
    }

    /**
     * Refuses an empty field and a password outside the allowed length, with a message.
     */
    private boolean checkLoginData() {
        // The checks stop at the first problem, so only one field shows an error: first an empty
        // email, then an empty password, then a password length outside the inclusive range of the
        // two constants.
        String emailText = email.getText().toString().trim();
        String passwordText = password.getText().toString();
        if (emailText.isEmpty()) {
            email.setError(getString(R.string.booking_login_field_empty, getString(R.string.booking_login_email)));
            return false;
        }
        if (passwordText.isEmpty()) {
            password.setError(getString(R.string.booking_login_field_empty, getString(R.string.booking_login_password)));
            return false;
        }
        if (passwordText.length() < Constants.PASSWORD_MIN_LENGTH || passwordText.length() > Constants.PASSWORD_MAX_LENGTH) {
            password.setError(getString(R.string.booking_login_password_length, Constants.PASSWORD_MIN_LENGTH, Constants.PASSWORD_MAX_LENGTH));
            return false;
        }
        return true;
    }

    @Override
    public void setTaskResult(Boolean started) {
        hideProgress(true);
        // This is the same handler instance the task used to parse the response, so its error and
        // messages belong to this run.
        BookingInitResponseHandler handler = bookingInitTask.handler;
        // A null result gets the generic failure alert; false gets the handler's error, or the
        // generic text when there is none; true continues to the messages or the booking page.
        if (started == null) {
            showAlert(R.string.booking_login_failed);
        } else if (!started) {
            showAlert(handler.getError() != null ? handler.getError() : getString(R.string.booking_login_failed), null);
        } else if (showMessages(handler.getMessages())) {
            // The messages stay on screen until the customer continues.
            continueButton.setVisibility(View.VISIBLE);
        } else {
            openBookingPage();
        }
    }

    /**
     * Lists the message blocks; false when there is nothing to show.
     */
    private boolean showMessages(List<BookingMessages> messageBlocks) {
        // Clears the list first so that a repeated login doesn't append to earlier messages.
        messagesView.removeAllViews();
        if (messageBlocks == null) {
            return false;
        }
        for (BookingMessages block : messageBlocks) {
            if (block.header != null) {
                addMessageText(block.header, true);
            }
            if (block.messages != null) {
                for (BookingMessage message : block.messages) {
                    if (message != null) {
                        // Each message's teaser is shown in bold, with its detail, when present,
                        // in plain text below it; headers are bold too.
                        addMessageText(message.teaser, true);
                        if (message.detail != null) {
                            addMessageText(message.detail, false);
                        }
                    }
                }
            }
        }
        // This counts the views added, so a single header with no messages still counts as
        // something to show.
        return messagesView.getChildCount() > 0;
    }

    private void addMessageText(String text, boolean bold) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextColor(getResources().getColor(R.color.textColorDark));
        if (bold) {
            textView.setTypeface(null, android.graphics.Typeface.BOLD);
        }
        messagesView.addView(textView);
    }

    /**
     * The online booking page for the ids, as Base opens it for premiere bookings.
     */
    private void openBookingPage() {
        // Joins the ids with '#' (e.g. performance "123", cinema 4 and film 56 give "123#4#56")
        // and Base64-encodes the UTF-8 bytes with NO_WRAP, which leaves out the line breaks that
        // would otherwise split the URL.
        String encodedUid = null;
        try {
            String data = performanceId + "#" + cinemaId + "#" + filmId;
            encodedUid = Base64.encodeToString(data.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException ignore) {
        }
        startWebviewActivity(this, getString(R.string.booking_login_title), Constants.URL_OLS_INIT + encodedUid + "/?bookingViaWebView=1", true);
        // Finishing removes the login step, so back from the booking page doesn't return here.
        finish();
    }

    /**
     * Posts booking-init with the performance and the customer's login.
     */
    static class BookingInitTask extends AbstractJSONTask<String, Void, Boolean> {

        /**
         * Created with the task and returned by createResponseHandler, so the activity can read
         * the parsed error and messages after the task ends.
         */
        final BookingInitResponseHandler handler = new BookingInitResponseHandler();

        private final String performanceId;
        private final Integer cinemaId;
        private final Integer filmId;

        /**
         * The ids are fixed at construction; only the login fields arrive as execute parameters.
         */
        BookingInitTask(TaskTarget<Boolean> target, String performanceId, Integer cinemaId, Integer filmId) {
            super(target);
            this.performanceId = performanceId;
            this.cinemaId = cinemaId;
            this.filmId = filmId;
        }

        @Override
        public HttpUriRequest createRequest(String... params) {
            HttpPost request = new HttpPost(Constants.formatLocationApiUrl(Constants.BOOKING_URL_INIT));
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            postParameters.add(new BasicNameValuePair("apiKey", Constants.API_KEY));
            postParameters.add(new BasicNameValuePair("performanceId", performanceId));
            postParameters.add(new BasicNameValuePair("cinemaId", String.valueOf(cinemaId)));
            postParameters.add(new BasicNameValuePair("filmId", String.valueOf(filmId)));
            postParameters.add(new BasicNameValuePair("email", params[0]));
            postParameters.add(new BasicNameValuePair("password", params[1]));
            try {
                // UTF-8 is a charset every Java platform must support, so the wrapped exception is
                // not expected in practice.
                request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            return request;
        }

        @Override
        protected TypedResponseHandler<Boolean> createResponseHandler(String... params) {
            return handler;
        }
    }
}
