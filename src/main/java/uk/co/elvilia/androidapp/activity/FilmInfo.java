/*
 * Film detail screen built from a filmdetails URI whose last path segment is the film id. onCreate
 * binds the views, then showFilm fills them from the stored Film row, its details row and the
 * film's show times; when the id or the row is missing the screen finishes with an error result.
 * While the screen is resumed, a receiver forwards FilmDetailService's status broadcast to the
 * handleStatus methods: success re-runs showFilm, failure offers a retry. Rating goes through the
 * nested RateAFilmTask, whose Boolean comes back to setTaskResult. The static expand and collapse
 * helpers animate a view's height.
 */
package uk.co.elvilia.androidapp.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.R;
import uk.co.elvilia.androidapp.custom.ImageViewWidget;
import uk.co.elvilia.androidapp.custom.playtimes.PlayTimesWidget;
import uk.co.elvilia.androidapp.interfaces.ImageViewWidgetInterface;
import uk.co.elvilia.androidapp.interfaces.PlayTimesWidgetClickHandler;
import uk.co.elvilia.androidapp.model.data.PerformanceData;
import uk.co.elvilia.androidapp.provider.FilmContent;
import uk.co.elvilia.androidapp.service.FilmDetailService;
import uk.co.elvilia.androidapp.service.ServiceBroadcastReceiver;
import uk.co.elvilia.androidapp.task.AbstractJSONTask;
import uk.co.elvilia.androidapp.task.RateAFilmTaskParams;
import uk.co.elvilia.androidapp.task.TaskTarget;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.http.AbstractTypedJSONResponseHandler;
import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;

/**
 * Film detail screen for the filmdetails/&lt;id&gt; URI it is started with: the film and its
 * details, its show times at the selected cinema (or the cinemas that show it), trailer,
 * favourite and rating. FilmDetailService refreshes the data; its broadcast reloads the screen.
 */
public class FilmInfo extends Base implements View.OnClickListener, PlayTimesWidgetClickHandler, ImageViewWidgetInterface, TaskTarget<Boolean> {

    /**
     * Matched in onActivityResult to recognise the return from the cinema chooser.
     */
    private static final int REQUEST_CODE_CHOOSE_CINEMA = 10;

    /**
     * Length in milliseconds of both the expand and the collapse animation.
     */
    private static final long ANIMATION_DURATION = 300L;

    /**
     * Parsed once in onCreate; every content query and the rating request use it.
     */
    private Integer filmId;
    /**
     * Re-read by each showTimes call, so a booking uses the cinema whose times were last shown.
     */
    private Integer siteId;
    /**
     * Raw column value, which may be null, empty or the text "null"; the trailer button is shown
     * only for anything else.
     */
    private String trailerUrl;
    /**
     * Mirrors the row's favourite column and is flipped only when the database update succeeds.
     */
    private boolean favourite;
    /**
     * Final so the same list is refilled in place; readFilmSites clears it before each read.
     */
    private final ArrayList<Integer> filmSites = new ArrayList<>();

    /**
     * Exists only between onResume and onPause, so broadcasts arriving while paused are not
     * handled.
     */
    private ServiceBroadcastReceiver filmDetailReceiver;

    private ImageViewWidget poster;
    private TextView title;
    private ImageView certificate;
    private RatingBar rating;
    private TextView genre;
    private TextView runningTime;
    private Button favouriteButton;
    private Button trailerButton;
    private TextView plot;
    private TextView cast;
    private TextView director;
    private View rateBox;
    private RatingBar rateBar;
    private TextView timesTitle;
    private PlayTimesWidget playTimes;
    private Button chooseCinemaButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_film_info);
        initView();
        setActionBarTitle(R.string.film_info_title);

        poster = (ImageViewWidget) findViewById(R.id.filmInfoPoster);
        title = (TextView) findViewById(R.id.filmInfoTitle);
        certificate = (ImageView) findViewById(R.id.filmInfoCert);
        rating = (RatingBar) findViewById(R.id.filmInfoRating);
        genre = (TextView) findViewById(R.id.filmInfoGenre);
        runningTime = (TextView) findViewById(R.id.filmInfoRunningTime);
        favouriteButton = (Button) findViewById(R.id.filmInfoFavourite);
        trailerButton = (Button) findViewById(R.id.filmInfoTrailer);
        plot = (TextView) findViewById(R.id.filmInfoPlot);
        cast = (TextView) findViewById(R.id.filmInfoCast);
        director = (TextView) findViewById(R.id.filmInfoDirector);
        rateBox = findViewById(R.id.filmInfoRateBox);
        rateBar = (RatingBar) findViewById(R.id.filmInfoRateBar);
        timesTitle = (TextView) findViewById(R.id.filmInfoTimesTitle);
        playTimes = (PlayTimesWidget) findViewById(R.id.filmInfoPlaytimes);
        chooseCinemaButton = (Button) findViewById(R.id.filmInfoChooseCinema);

        favouriteButton.setOnClickListener(this);
        trailerButton.setOnClickListener(this);
        chooseCinemaButton.setOnClickListener(this);
        findViewById(R.id.filmInfoRateSend).setOnClickListener(this);
        playTimes.setClickHandler(this);
        playTimes.setShowDate(true);

        // Null when the intent has no data URI or its last segment is not a number.
        filmId = readFilmId(getIntent().getData());
        // Without a film row there is nothing to show: the caller shows its error alert.
        if (filmId == null || !showFilm()) {
            // Set before finish so the calling screen can see the failure and show its error
            // alert.
            setResult(Constants.RESULT_CODE_FINISH_WITH_ERROR);
            finish();
            return;
        }
        // Reads the title back from the view, which showFilm has just filled from the row.
        ELVILIAApplication.getInstance().trackScreenView(this, "film info " + title.getText());
        // The stored data is shown first; the service's success broadcast later redraws it through
        // showFilm.
        updateFilmDetails();
    }

    private static Integer readFilmId(Uri uri) {
        try {
            // For example filmdetails/123 gives 123, while filmdetails/abc throws
            // NumberFormatException and gives null.
            return uri == null ? null : Integer.valueOf(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Runs FilmDetailService for this film; it broadcasts Constants.ACTION_FILMDETAIL_STATUS.
     */
    private void updateFilmDetails() {
        Intent intent = new Intent(this, FilmDetailService.class);
        // Hands the service the same URI, which tells it which film to refresh.
        intent.setData(getIntent().getData());
        startService(intent);
    }

    /**
     * Shows the stored film, its details and its times; false when the film has no row.
     */
    private boolean showFilm() {
        // Selects the film by _id on the collection URI rather than by an appended id.
        Cursor film = getContentResolver().query(FilmContent.FilmColumns.CONTENT_URI, null, "_id=?",
                new String[]{String.valueOf(filmId)}, null);
        if (film == null) {
            return false;
        }
        try {
            // An empty result returns false; the finally block still closes the cursor.
            if (!film.moveToFirst()) {
                return false;
            }
            title.setText(film.getString(film.getColumnIndex("title")));
            String cert = film.getString(film.getColumnIndex("certificate"));
            if (cert != null && !cert.isEmpty()) {
                certificate.setImageResource(ELVILIAApplication.getInstance().certStringToImageResource(cert));
                certificate.setVisibility(View.VISIBLE);
            } else {
                certificate.setVisibility(View.INVISIBLE);
            }
            // The column counts half stars: 7 becomes 3.5 on the rating bar.
            rating.setRating(film.getInt(film.getColumnIndex("halfRating")) / 2f);
            String genreText = film.getString(film.getColumnIndex("genre"));
            // A missing genre, or the literal text "null", leaves the line blank instead of
            // showing the prefix alone.
            genre.setText(genreText == null || genreText.equalsIgnoreCase("null") ? "" : getString(R.string.cinema_day_genre_prefix, genreText));
            poster.load(String.valueOf(filmId), film.getString(film.getColumnIndex("posterUrl")), ImageViewWidget.IMAGE_FORMAT_POSTER);
            trailerUrl = film.getString(film.getColumnIndex("trailerUrl"));
            boolean hasTrailer = trailerUrl != null && !trailerUrl.isEmpty() && !trailerUrl.equals("null");
            trailerButton.setVisibility(hasTrailer ? View.VISIBLE : View.GONE);
            if (hasTrailer) {
                poster.setTrailerLayer(trailerUrl, this);
            } else {
                poster.removeTrailerLayer();
            }
            // Only a stored 1 counts as favourite; any other value shows the "add" label.
            favourite = film.getInt(film.getColumnIndex("favourite")) == 1;
            favouriteButton.setText(favourite ? R.string.film_info_favourite_remove : R.string.film_info_favourite_add);
        } finally {
            film.close();
        }

        // Details and times are read only after the film row exists, and again on each reload
        // through showFilm.
        showDetails();
        showTimes();
        return true;
    }

    private void showDetails() {
        boolean rateable = false;
        Cursor details = getContentResolver().query(ContentUris.withAppendedId(FilmContent.FilmDetailsColumns.CONTENT_URI, filmId),
                null, null, null, null);
        if (details != null) {
            if (details.moveToFirst()) {
                plot.setText(details.getString(details.getColumnIndex("plot")));
                int minutes = details.getInt(details.getColumnIndex("runningTime"));
                // A running time of 0 minutes or less shows nothing instead of "0".
                runningTime.setText(minutes > 0 ? getString(R.string.film_info_running_time, minutes) : "");
                String castText = details.getString(details.getColumnIndex("cast"));
                cast.setText(castText == null || castText.isEmpty() ? "" : getString(R.string.film_info_cast, castText));
                String directorText = details.getString(details.getColumnIndex("director"));
                director.setText(directorText == null || directorText.isEmpty() ? "" : getString(R.string.film_info_director, directorText));
                rateable = details.getInt(details.getColumnIndex("rateable")) == 1;
            }
            details.close();
        }
        // The rate box needs both the details' rateable flag and a stored username and access
        // token, because the rating request sends those two values.
        rateBox.setVisibility(rateable && ELVILIAApplication.getInstance().hasCustomerLoginInPrefs() ? View.VISIBLE : View.GONE);
    }

    /**
     * The film's times at the selected cinema, or else the cinemas that show it.
     */
    private void showTimes() {
        // Reads the primary cinema again each time, so a cinema picked in the chooser is used on
        // the next call.
        siteId = ELVILIAApplication.getInstance().getSelectedCinema(getContentResolver());
        String cinemaName = siteId == null ? "" : ELVILIAApplication.getInstance().getSelectedCinemaName(siteId);
        // With no selected cinema the map is null, so the else branch lists the cinemas that show
        // the film.
        LinkedHashMap<String, LinkedList<PerformanceData>> times = siteId == null ? null
                : PerformanceHelper.getPerformancesData(siteId.intValue(), filmId.intValue());
        if (times != null && times.size() > 0) {
            timesTitle.setText(getString(R.string.film_info_times_here, cinemaName));
            playTimes.setDataMap(times);
            // Times are shown here, so the chooser button is hidden.
            chooseCinemaButton.setVisibility(View.GONE);
        } else {
            readFilmSites();
            // The text gets the cinema name and the number of cinemas showing the film; with no
            // cinema selected the name is "".
            timesTitle.setText(getString(R.string.film_info_no_times, cinemaName, filmSites.size()));
            playTimes.setDataMap(null);
            // The chooser is offered only when at least one cinema shows the film.
            chooseCinemaButton.setVisibility(filmSites.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    private void readFilmSites() {
        filmSites.clear();
        Cursor sites = getContentResolver().query(ContentUris.withAppendedId(FilmContent.FilmHasSiteColumns.CONTENT_URI, filmId),
                new String[]{"siteId"}, null, null, "sortOrder ASC");
        if (sites != null) {
            while (sites.moveToNext()) {
                filmSites.add(sites.getInt(0));
            }
            sites.close();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.filmInfoFavourite) {
            // Passes the flipped value and keeps the old flag if no row was updated; the label is
            // then reset to match the flag either way.
            if (ELVILIAApplication.getInstance().changeFilmFavouriteInDatabase(filmId, !favourite)) {
                favourite = !favourite;
            }
            favouriteButton.setText(favourite ? R.string.film_info_favourite_remove : R.string.film_info_favourite_add);
        } else if (id == R.id.filmInfoTrailer) {
            trailerButtonClicked(trailerUrl);
        } else if (id == R.id.filmInfoChooseCinema) {
            // The chooser lists only these cinemas and, with a film id, returns here with result 1.
            Intent intent = new Intent(this, ChooseCinema.class);
            intent.putIntegerArrayListExtra("siteList", filmSites);
            intent.putExtra("filmId", filmId.intValue());
            startActivityForResult(intent, REQUEST_CODE_CHOOSE_CINEMA);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else if (id == R.id.filmInfoRateSend) {
            ELVILIAApplication app = ELVILIAApplication.getInstance();
            // The stored username is sent as the email. The float rating is truncated by the cast,
            // so 3.5 stars is sent as 3.
            new RateAFilmTask(this).execute(new RateAFilmTaskParams(app.getCustomerLoginUsername(),
                    app.getCustomerLoginAccessToken(), (int) rateBar.getRating(), filmId));
        }
    }

    @Override
    public void trailerButtonClicked(String url) {
        startFilmTrailerActivity(url);
    }

    @Override
    public void itemPlayTimeClicked(String performanceId, Integer filmId, boolean isPremiere) {
        // Uses the siteId from the last showTimes call, not the one the widget was built with.
        startBookingActivity(performanceId, siteId, filmId, isPremiere);
    }

    @Override
    public void itemAttributeClicked(String performanceId, Integer filmId, Vector<String> attributes, int shown, boolean isPremiere) {
        // When the attributes do not number more than those already shown, the tap acts as a time
        // tap: 2 attributes with 2 shown opens booking, while 3 with 2 shown opens the dialog.
        if (attributes == null || attributes.size() <= shown) {
            itemPlayTimeClicked(performanceId, filmId, isPremiere);
            return;
        }
        openDialog(attributes);
    }

    @Override
    public void itemSoldoutClicked() {
        showAlert(R.string.performance_soldout);
    }

    /**
     * The rating task's result: true when the server took the rating.
     */
    @Override
    public void setTaskResult(Boolean rated) {
        // A null result counts as a failure, just like false.
        if (rated != null && rated) {
            // Hides the box after a successful rating; a later showDetails, run on each reload,
            // recalculates its visibility.
            rateBox.setVisibility(View.GONE);
            showSnackbar(R.string.film_info_rate_done);
        } else {
            showSnackbar(R.string.film_info_rate_failed);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Base listens only for the app-init and sales-banner broadcasts.
        filmDetailReceiver = new ServiceBroadcastReceiver();
        filmDetailReceiver.setOnServiceStatusUpdateReceived(this);
        registerReceiver(filmDetailReceiver, new IntentFilter(Constants.ACTION_FILMDETAIL_STATUS));
    }

    @Override
    protected void onPause() {
        if (filmDetailReceiver != null) {
            // Unregistered before super.onPause and then nulled, so a second pause does not
            // unregister it twice.
            unregisterReceiver(filmDetailReceiver);
            filmDetailReceiver = null;
        }
        super.onPause();
    }

    @Override
    public void handleStatusOK(String action, Bundle extras) {
        if (Constants.ACTION_FILMDETAIL_STATUS.equals(action)) {
            // The boolean result is ignored here: if the row is gone, the views keep their earlier
            // content.
            showFilm();
        } else {
            super.handleStatusOK(action, extras);
        }
    }

    @Override
    public void handleStatusFailed(String action, Bundle extras) {
        if (Constants.ACTION_FILMDETAIL_STATUS.equals(action)) {
            // The indefinite snackbar stays until the user taps retry, which starts the service
            // again.
            showSnackbar(R.string.film_info_update_failed, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFilmDetails();
                }
            }, R.string.snackbar_action_retry, Snackbar.LENGTH_INDEFINITE);
        } else {
            super.handleStatusFailed(action, extras);
        }
    }

    @Override
    public void handleNoConnection(String action, Bundle extras) {
        if (Constants.ACTION_FILMDETAIL_STATUS.equals(action)) {
            showSnackbarNoConnection(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateFilmDetails();
                }
            });
        } else {
            super.handleNoConnection(action, extras);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cinema was chosen: show its times and fetch them.
        if (requestCode == REQUEST_CODE_CHOOSE_CINEMA && resultCode == 1) {
            // The chooser stored the new primary cinema, and showTimes reads it back.
            showTimes();
            // Fetches fresh data, whose success broadcast redraws the whole screen.
            updateFilmDetails();
        }
    }

    /**
     * Opens a view by animating its height from 0 to its measured height; it is VISIBLE at once.
     */
    public static void expand(final View view) {
        // If the parent is not laid out yet its width is 0, so the measure falls back to
        // UNSPECIFIED instead of forcing a zero width.
        int width = ((View) view.getParent()).getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Height is set to 0 before the view turns VISIBLE, so it does not flash at full size
        // before the animation starts.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, 0, view.getMeasuredHeight(), View.VISIBLE);
    }

    /**
     * Closes a view by animating its height to 0; it ends GONE.
     */
    public static void collapse(final View view) {
        // Starts from the current on-screen height, so a partly open view closes from where it is.
        animateHeight(view, view.getHeight(), 0, View.GONE);
    }

    private static void animateHeight(final View view, int from, int to, final int endVisibility) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame sets the height and requests a new layout; without requestLayout the
                // new height would not be applied.
                view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                // After the animation the height goes back to WRAP_CONTENT, so later content
                // changes resize an expanded view.
                view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.requestLayout();
            }
        });
        animator.start();
    }

    /**
     * Posts the member's rating of the film; the result is true when the server took it.
     */
    static class RateAFilmTask extends AbstractJSONTask<RateAFilmTaskParams, Void, Boolean> {

        /**
         * The target receives the Boolean result through setTaskResult.
         */
        RateAFilmTask(TaskTarget<Boolean> target) {
            super(target);
        }

        @Override
        public HttpUriRequest createRequest(RateAFilmTaskParams... params) {
            // The request goes to the rating endpoint for the chosen app location.
            HttpPost request = new HttpPost(Constants.formatLocationApiUrl(Constants.API_URL_RATEAFILM));
            List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
            // Sent as form fields: API key, member email (the stored username), access token,
            // integer rating and the film id as filmMasterId.
            postParameters.add(new BasicNameValuePair("apiKey", Constants.API_KEY));
            postParameters.add(new BasicNameValuePair("email", params[0].getEmail()));
            postParameters.add(new BasicNameValuePair("accessToken", params[0].getAccessToken()));
            postParameters.add(new BasicNameValuePair("rating", String.valueOf(params[0].getRating())));
            postParameters.add(new BasicNameValuePair("filmMasterId", String.valueOf(params[0].getFilmMasterId())));
            try {
                // UTF-8 is a charset every Java platform must support, so the wrapped exception
                // should not occur.
                request.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
            return request;
        }

        @Override
        protected TypedResponseHandler<Boolean> createResponseHandler(RateAFilmTaskParams... params) {
            return new AbstractTypedJSONResponseHandler<Boolean>() {
                @Override
                public boolean handleJSONResponse(JSONObject response, Uri uri) {
                    // An error answer is {"data":{"error":...}}.
                    JSONObject data = response.optJSONObject("data");
                    // No data object gives false, and a data object without an error key gives
                    // true: {"data":{}} is true, {"data":{"error":"x"}} is false and {} is false.
                    setResult(data != null && !data.has("error"));
                    return getResult();
                }
            };
        }
    }
}
