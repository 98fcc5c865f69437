package uk.co.elvilia.androidapp.util.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one API request on the calling thread: executes it, parses the body as a JSON object and
 * hands that to the handler with the request's URI.
 */
public class UriRequestTask implements Runnable {

    private static final String TAG = UriRequestTask.class.getSimpleName();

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
        // Reset first, so a failed run never shows the result of an earlier run.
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

    /**
     * There are three states: null means the request or parsing failed, true means the data
     * changed, false means it did not.
     */
    public Boolean getLastResult() {
        return lastResult;
    }

    /**
     * The typed handler's result, null for an untyped handler.
     */
    public Object getHandlerResult() {
        // The handler may implement TypedResponseHandler without extending
        // AbstractTypedJSONResponseHandler.
        return (handler instanceof TypedResponseHandler) ? ((TypedResponseHandler<?>) handler).getResult() : null;
    }

    /**
     * Executes the request (method, headers and form entity) over HttpURLConnection, as the
     * Apache client's connection classes clash with the framework's copies; a status other than 200
     * is an IOException.
     */
    public static JSONObject executeJSONRequest(final HttpUriRequest request) throws IOException, JSONException {
        Log.d(TAG, "Requesting " + request.getURI());
        final HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        try {
            connection.setRequestMethod(request.getMethod());
            for (final Header header : request.getAllHeaders()) {
                connection.setRequestProperty(header.getName(), header.getValue());
            }
            final HttpEntity entity = (request instanceof HttpEntityEnclosingRequest) ? ((HttpEntityEnclosingRequest) request).getEntity() : null;
            if (entity != null) {
                connection.setDoOutput(true);
                // The entity's content type is not among the request's headers, so it is copied
                // separately. This must happen before getOutputStream, after which headers cannot
                // be set.
                if (entity.getContentType() != null) {
                    connection.setRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
                }
                final OutputStream out = connection.getOutputStream();
                entity.writeTo(out);
                // The body is written and closed before the status is read.
                out.close();
            }
            final int status = connection.getResponseCode();
            // Only 200 is accepted; 204 or any other 2xx is also an IOException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP status " + status + " for " + request.getURI());
            }
            final InputStream in = connection.getInputStream();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            // The whole body is read into memory before parsing.
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response names. An empty body or a
            // top-level array throws JSONException.
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            // The connection is released also when the status check or parsing throws.
            connection.disconnect();
        }
    }
}
