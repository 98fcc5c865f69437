/*
 * Loads films for the selected cinema with an HTTP POST, and skips the network while cached data
 * is still usable. The constructor captures the cinema id, day and one-day flag. createRequest and
 * isCallNecessary both build the same URL from them through PerformanceHelper. That URL is the key
 * for the cached data hash and the last-call timestamp. doInBackground asks isCallNecessary
 * whether to delegate to the superclass. createResponseHandler passes the same resolver, day and
 * flag on to FilmsByCinemaResponseHandler.
 */
package uk.co.elvilia.androidapp.task;

import android.content.ContentResolver;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.FilmsByCinemaResponseHandler;
import uk.co.elvilia.androidapp.util.common.PerformanceHelper;
import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;

public class FilmsByCinemaTask extends AbstractJSONTask<String, Void, Boolean> {

	private static final String TAG = FilmsByCinemaTask.class.getSimpleName();

	private final ContentResolver contentResolver;

	private final Integer siteId;

	private final Long dayTimestamp;

	private final Boolean onlyForOneDay;

	public FilmsByCinemaTask(final TaskTarget<Boolean> taskTarget, final ContentResolver contentResolver, final Long dayTimestamp, final Boolean onlyForOneDay) {
		super(taskTarget);
		this.contentResolver = contentResolver;
		// The cinema is read once, at construction, so changing the selection later does not
		// affect a task that already exists.
		this.siteId = ELVILIAApplication.getInstance().getSelectedCinema(contentResolver);
		this.dayTimestamp = dayTimestamp;
		this.onlyForOneDay = onlyForOneDay;
	}

	@Override
	public HttpUriRequest createRequest(String... params) {
		final String uri = PerformanceHelper.createURL(onlyForOneDay, dayTimestamp, siteId);

		final String apiDataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(uri);

		final HttpPost httpRequest = new HttpPost(uri);
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("apiKey", "0.1"));
		// A hash already known for this URL goes along as dataHash; with no known hash the
		// parameter is left out.
		if (apiDataHash != null) {
			Log.d(TAG, "Use dataHash: " + apiDataHash);
			postParameters.add(new BasicNameValuePair("dataHash", apiDataHash));
		}
		try {
			httpRequest.setEntity(new UrlEncodedFormEntity(postParameters, "UTF-8"));
			return httpRequest;
		} catch (UnsupportedEncodingException e) {
			final String errorText = "Failed to build POST parameters films by cinema API call: " + e.getMessage();
			Log.e(TAG, errorText, e);
			// UTF-8 is a charset every Java platform must support, so this unchecked exception
			// marks an environment that should not occur.
			throw new RuntimeException(errorText, e);
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// When the cache is good enough, the task returns false without any request; otherwise the
		// superclass produces the result.
		if (isCallNecessary()) {
			Log.i(TAG, "No data in cache or cache is expired, reading data via JSON");
			return super.doInBackground(params);
		} else {
			Log.i(TAG, "Using cached data");
			return false;
		}
	}

	@Override
	protected TypedResponseHandler<Boolean> createResponseHandler(String... params) {
		return new FilmsByCinemaResponseHandler(contentResolver, dayTimestamp, onlyForOneDay);
	}

	/*
	 * This function returns true if an API call is necessary, i.e. if neither the cache timestamp nor the performance cache in the ContentProvider tells us that current data is still OK for the given
	 * task parameters.
	 */
	private boolean isCallNecessary() {
		Log.d(TAG, "Checking whether a films-by-cinema call is necessary");
		final String uri = PerformanceHelper.createURL(onlyForOneDay, dayTimestamp, siteId);
		final long lastTimestamp = ELVILIAApplication.getInstance().getApiCacheLastTimestamp(uri);
		final long millisSinceLastCall = System.currentTimeMillis() - lastTimestamp;

		boolean result = false;
		// The comparison is strict, so a gap exactly equal to the interval still counts as fresh.
		// For example, with an interval of 60000, a last call 90000 ms ago forces a call and one
		// 60000 ms ago does not.
		if (millisSinceLastCall > Constants.UPDATE_INTERVAL_FOR_CALL_FILMS_BY_CINEMA) {
			result = true;
		}
		Log.i(TAG, String.format("Call films-by-cinema is%s necessary (by timestamp), last call is %d ms ago", result ? "" : " not", millisSinceLastCall));
		// an empty performance cache also requires a call
		if (!result) {
			final Set<Long> cachedPerformanceIds = PerformanceHelper.readExistingPerformanceIds(contentResolver, siteId, dayTimestamp, onlyForOneDay);
			// A null set, like an empty one, forces a call even when the timestamp is fresh.
			if (cachedPerformanceIds == null || cachedPerformanceIds.size() == 0) {
				result = true;
			}
		}

		return result;
	}

}
