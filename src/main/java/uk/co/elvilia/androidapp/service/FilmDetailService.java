/*
 * Refreshes one film's show times and details from the remote API and reports progress through
 * status broadcasts. doHandleIntent takes the film ID from the intent URI, broadcasts RUNNING and
 * starts a wait thread. It then makes up to two calls in order: film times for the selected
 * cinema, then film details, each only when its is…Necessary check finds the cached data stale.
 * Each POST is built by a get…POST method whose URL must match the one its check uses, because the
 * cache timestamp and dataHash are looked up by that URL string. The run ends with DONE_UPDATED,
 * DONE_NOCHANGES or FAILED.
 */
package uk.co.elvilia.androidapp.service;

import android.content.Intent;
import android.content.UriMatcher;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.FilmDetailsResponseHandler;
import uk.co.elvilia.androidapp.handler.FilmTimesResponseHandler;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

/**
 * <p>
 * This service updates the particular film record (details).
 * </p>
 */
public class FilmDetailService extends AbstractUpdateService<AbstractUpdateService.UpdateServiceSimpleStatus> {
    private static final String TAG = FilmDetailService.class.getSimpleName();

    /**
     * Both patterns have the film ID as the second path segment, which is what doHandleIntent
     * reads; the codes 1 and 2 are only compared against NO_MATCH.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        sUriMatcher.addURI("uk.co.elvilia.androidapp.provider.FilmContent", "filmdetails/#", 1);
        sUriMatcher.addURI("uk.co.elvilia.androidapp.provider.FilmContent", "films/#", 2);
    }

    public FilmDetailService() {
        super(TAG);
    }

    /*
     * The intent data is the film URI (filmdetails/# or films/#); its second path segment is the ID of the Film to be updated.
     */
    @Override
    protected void doHandleIntent(Intent intent) {
        if (intent.getData() == null) {
            Log.e(TAG, "No film URL specified");
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);

            return;
        }

        // A URI under another authority or path, or with a non-numeric last segment, fails here,
        // because '#' in a UriMatcher pattern matches digits only.
        if (sUriMatcher.match(intent.getData()) == UriMatcher.NO_MATCH) {
            Log.e(TAG, "Invalid film URL specified: " + intent.getData());
            // Only this failure attaches the offending URI to the status; the other FAILED
            // broadcasts carry none.
            sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED.setURI(intent.getData()));

            return;
        }

        final List<String> pathSegments = intent.getData().getPathSegments();
        // For a URI ending in films/42 the segments are [films, 42], so index 1 gives 42.
        final Integer targetFilmId = Integer.valueOf(pathSegments.get(1));

        sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.RUNNING);

        // The wait thread is started before any network call and is interrupted in the finally
        // block, so it stops on every exit, including the early returns below.
        waitThread = new WaitThread();
        waitThread.start();

        // Both flags start FALSE so that a call skipped as unnecessary counts as "no change" when
        // the results are combined.
        Boolean updatedDetails = Boolean.FALSE;
        Boolean updatedTimes = Boolean.FALSE;

        try {
            // update the Film Times first
            if (isFilmTimesCallNecessary(targetFilmId)) {
                final HttpPost filmTimesPOST = getFilmTimesPOST(targetFilmId);
                final FilmTimesResponseHandler ftResponseHandler = new FilmTimesResponseHandler(getContentResolver(), targetFilmId);

                final UriRequestTask urt = new UriRequestTask(filmTimesPOST, ftResponseHandler, this);
                urt.run();

                // A null result marks a failed request; the return that follows still runs the
                // finally block, and the details call is not attempted.
                updatedTimes = urt.getLastResult();

                if (updatedTimes == null) {
                    Log.e(TAG, "FilmTimes failed");
                    sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);

                    return;
                }
            }

            // test if there are some performances of the film already loaded -> if the list is empty -> the Film Details service call will
            // load with Cinemas
            final Boolean withCinemas = (PerformanceHelper.getPerformancesData(ELVILIAApplication.getInstance()
                                                                                        .getSelectedCinema(getContentResolver()).intValue(),
                                                                                 targetFilmId.intValue()).size() == 0);

            // The withCinemas flag selects a different URL, so the two detail variants keep
            // separate cache timestamps and hashes.
            if (isFilmDetailsCallNecessary(targetFilmId, withCinemas)) {
                final HttpPost filmDetailsPOST = getFilmDetailsPOST(targetFilmId, withCinemas);
                // The handler receives the same withCinemas flag as the POST, so it reads the
                // response of the variant that was requested.
                final FilmDetailsResponseHandler fdResponseHandler = new FilmDetailsResponseHandler(getContentResolver(),
                                                                                                    targetFilmId,
                                                                                                    withCinemas);

                final UriRequestTask urt = new UriRequestTask(filmDetailsPOST, fdResponseHandler, this);
                urt.run();

                updatedDetails = urt.getLastResult();

                if (updatedDetails == null) {
                    Log.e(TAG, "FilmDetails failed");
                    sendStatusNotifyBroadcastIntent(UpdateServiceSimpleStatus.FAILED);

                    return;
                }
            }
        } finally {
            waitThread.interrupt();
        }

        // Both values are non-null here because each null result returns early; if both calls were
        // skipped, both stay FALSE and DONE_NOCHANGES is sent.
        final boolean updated = (updatedDetails || updatedTimes);

        Log.i(TAG, "FilmDetailService done");
        sendStatusNotifyBroadcastIntent(updated ? UpdateServiceSimpleStatus.DONE_UPDATED : UpdateServiceSimpleStatus.DONE_NOCHANGES);
    }

    /**
     * <p>
     * Builds the POST method with preset parameters to call film-times API method.
     * </p>
     * @param filmId the ID of Film to build the POST for
     * @return prepared {@link HttpPost}
     */
    private HttpPost getFilmTimesPOST(final int filmId) {
        // The URL combines the film ID and the currently selected cinema, so times are fetched and
        // cached per film and cinema pair.
        final String filmTimesApiUrl = Constants.formatLocationApiUrlWithParams("%s/android-3.7.1/api/film-times/m/%s/s/%s",
                                                                                filmId,
                                                                                ELVILIAApplication.getInstance().getSelectedCinema(getContentResolver()));
        // The dataHash is the one stored for this exact URL and is sent so the request carries the
        // state of the cached copy.
        final String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(filmTimesApiUrl);

        final HttpPost method = new HttpPost(filmTimesApiUrl);

        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "0.1"));
        params.add(new BasicNameValuePair("dataHash", dataHash));

        try {
            // The exception branch is effectively unreachable, because every Java platform is
            // required to support UTF-8.
            method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            final String message = "Failed to build POST parameters form film times API call: " + e.getMessage();
            Log.e(TAG, message, e);
            throw new RuntimeException(message, e);
        }

        return method;
    }

    /**
     * Returns true only when the cached timestamp is more than 60000 ms (one minute) old. A URL
     * never fetched has timestamp 0, so its first call is always made.
     */
    private boolean isFilmTimesCallNecessary(final Integer filmId) {
        // This format must stay identical to the one in getFilmTimesPOST; otherwise the timestamp
        // would be looked up under a different key than the one the response is cached under.
        final String filmTimesApiUrl = Constants.formatLocationApiUrlWithParams("%s/android-3.7.1/api/film-times/m/%s/s/%s",
                                                                                filmId,
                                                                                ELVILIAApplication.getInstance().getSelectedCinema(getContentResolver()));

        // When the cache holds no timestamp for this URL, the method falls through to return
        // false.
        final Long timestamp = ELVILIAApplication.getInstance().getApiCacheLastTimestamp(filmTimesApiUrl);

        if (timestamp != null) {
            // Example: a timestamp of 1000 read at time 70000 gives timeAgo 69000, which is then
            // compared against the configured interval.
            final long timeAgo = (System.currentTimeMillis() - timestamp);

            if (timeAgo > Constants.UPDATE_INTERVAL_FOR_CALL_FILM_TIMES) {
                Log.i(TAG, "Last update of film times is " + timeAgo + "ms ago, we will ask for a refresh");

                return true;
            } else {
                Log.i(TAG, "Last update of film times is " + timeAgo + "ms ago, no refresh necessary");
            }
        }

        return false;
    }

    /**
     * <p>
     * Builds the POST method with preset parameters to call film-details API method.
     * </p>
     * @param filmId the ID of Film to build the POST for
     * @return prepared {@link HttpPost}
     */
    private HttpPost getFilmDetailsPOST(final Integer filmId, final Boolean withCinemas) {
        // Unlike the times URL, the details URL does not include the cinema, so details are cached
        // per film and per variant only.
        final String filmDetailsApiUrl = Constants.formatLocationApiUrlWithParams(withCinemas ? "%s/android-3.7.1/api/film-details-with-cinemas/m/%s"
                                                                                              : "%s/android-3.7.1/api/film-details/m/%s",
                                                                                  filmId);
        final String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(filmDetailsApiUrl);
        final HttpPost method = new HttpPost(filmDetailsApiUrl);

        final List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("apiKey", "0.1"));
        params.add(new BasicNameValuePair("dataHash", dataHash));

        try {
            method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            final String message = "Failed to build POST parameters form film details API call: " + e.getMessage();
            Log.e(TAG, message, e);
            throw new RuntimeException(message, e);
        }

        return method;
    }

    /**
     * Same rule as the times check, with a 10800000 ms (three hour) limit: 10800000 / 3600000 = 3
     * h.
     */
    private boolean isFilmDetailsCallNecessary(final Integer filmId, final Boolean withCinemas) {
        // This must match the URL chosen in getFilmDetailsPOST for the same withCinemas value, so
        // the lookup uses the same cache key.
        final String filmDetailsApiUrl = Constants.formatLocationApiUrlWithParams(withCinemas ? "%s/android-3.7.1/api/film-details-with-cinemas/m/%s"
                                                                                              : "%s/android-3.7.1/api/film-details/m/%s",
                                                                                  filmId);

        // As in the times check, a null timestamp leads to returning false.
        final Long timestamp = ELVILIAApplication.getInstance().getApiCacheLastTimestamp(filmDetailsApiUrl);

        if (timestamp != null) {
            final long timeAgo = (System.currentTimeMillis() - timestamp);

            if (timeAgo > Constants.UPDATE_INTERVAL_FOR_CALL_FILM_DETAILS) {
                Log.i(TAG,
                      "Last update of film details " + (withCinemas ? " with cinemas" : "") + " is " + timeAgo
                              + "ms ago, we will ask for a refresh");

                return true;
            } else {
                Log.i(TAG,
                      "Last update of film details " + (withCinemas ? " with cinemas" : "") + "is " + timeAgo
                              + "ms ago, no refresh necessary");
            }
        }

        return false;
    }

    @Override
    public String getStatusNotifyActionName() {
        // Status broadcasts of this service are sent under this action name, which keeps them
        // distinct from other services such as "sales_banner_status".
        return "filmdetail_status";
    }
}
