package uk.co.elvilia.androidapp.util.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one API request on the calling thread: executes it, parses the body as a JSON object and
 * hands that to the handler with the request's URI.
 */
public class UriRequestTask implements Runnable {

    private static final String TAG = UriRequestTask.class.getSimpleName();

    private static CloseableHttpClient httpClient = null;

    private final HttpUriRequest request;
    private final AbstractJSONResponseHandler handler;

    /**
     * The handler's result of the last run; null when the request or the parsing failed.
     */
    private Boolean lastResult = null;

    public UriRequestTask(final HttpUriRequest request, final AbstractJSONResponseHandler handler, final Context context) {
        this.request = request;
        this.handler = handler;
    }

    @Override
    public void run() {
        lastResult = null;
        try {
            final JSONObject response = executeJSONRequest(request);
            lastResult = handler.handleJSONResponse(response, Uri.parse(request.getURI().toString()));
        } catch (final IOException e) {
            Log.e(TAG, "Request " + request.getURI() + " failed", e);
        } catch (final JSONException e) {
            Log.e(TAG, "Response of " + request.getURI() + " is no JSON object", e);
        }
    }

    public Boolean getLastResult() {
        return lastResult;
    }

    /**
     * The typed handler's result, null for an untyped handler.
     */
    public Object getHandlerResult() {
        return (handler instanceof TypedResponseHandler) ? ((TypedResponseHandler<?>) handler).getResult() : null;
    }

    /**
     * Executes the request; a status other than 200 is an IOException.
     */
    public static JSONObject executeJSONRequest(final HttpUriRequest request) throws IOException, JSONException {
        Log.d(TAG, "Requesting " + request.getURI());
        final CloseableHttpResponse response = getHttpClient().execute(request);
        try {
            final int status = response.getStatusLine().getStatusCode();
            final String body = (response.getEntity() == null) ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
            if (status != HttpStatus.SC_OK) {
                throw new IOException("HTTP status " + status + " for " + request.getURI());
            }
            return new JSONObject(body);
        } finally {
            response.close();
        }
    }

    private static synchronized CloseableHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = HttpClients.createDefault();
        }
        return httpClient;
    }
}
