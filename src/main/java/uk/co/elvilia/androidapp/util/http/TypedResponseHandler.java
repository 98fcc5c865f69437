package uk.co.elvilia.androidapp.util.http;

import android.net.Uri;

import org.json.JSONObject;

/**
 * A response handler that also yields a typed result, which a task hands to its target.
 */
public interface TypedResponseHandler<T> {

    boolean handleJSONResponse(JSONObject response, Uri uri);

    /**
     * UriRequestTask.getHandlerResult reads this after a run.
     */
    T getResult();
}
