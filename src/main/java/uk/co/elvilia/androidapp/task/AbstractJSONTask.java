/*
 * doInBackground builds the request and its handler from the same params, then runs the request
 * through UriRequestTask.executeJSONRequest. It gives the parsed response and the request URI to
 * the handler, and returns the handler's getResult() as the task's result.
 */
package uk.co.elvilia.androidapp.task;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;

import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;
import uk.co.elvilia.androidapp.util.http.UriRequestTask;

/**
 * A task that posts one API request in the background and hands the response handler's result to
 * its target; the result is null when the request or the parsing failed.
 */
public abstract class AbstractJSONTask<Params, Progress, Result> extends AbstractBaseTask<Params, Progress, Result> {

	private static final String TAG = AbstractJSONTask.class.getSimpleName();

	public AbstractJSONTask(final TaskTarget<Result> target) {
		super(target);
	}

	public abstract HttpUriRequest createRequest(Params... params);

	protected abstract TypedResponseHandler<Result> createResponseHandler(Params... params);

	@Override
	protected Result doInBackground(final Params... params) {
		final HttpUriRequest request = createRequest(params);
		final TypedResponseHandler<Result> handler = createResponseHandler(params);
		try {
			// The request's java.net.URI is turned into an android Uri through its string form.
			handler.handleJSONResponse(UriRequestTask.executeJSONRequest(request), Uri.parse(request.getURI().toString()));
			return handler.getResult();
		} catch (final IOException e) {
			Log.e(TAG, "Request " + request.getURI() + " failed", e);
		} catch (final JSONException e) {
			Log.e(TAG, "Response of " + request.getURI() + " is no JSON object", e);
		}
		// This is reached only after an IOException or JSONException. Any other exception, such as
		// a RuntimeException from createRequest, propagates.
		return null;
	}

	protected void logFullURI(final String tag, final String uri, final List<NameValuePair> params) {
		// The pairs are form-encoded, so [x=1, y="b c"] logs as uri?x=1&y=b+c.
		Log.d(tag, uri + "?" + URLEncodedUtils.format(params, "UTF-8"));
	}
}
