package uk.co.elvilia.androidapp.util.http;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Callback for a parsed API response. The uri is the request URL unchanged, which the handlers use
 * as the key of the API cache.
 */
public abstract class AbstractJSONResponseHandler {

    /**
     * Whatever handleJSONResponse returns becomes UriRequestTask's last result. It is not called
     * when the request or parsing fails.
     */
    public AbstractJSONResponseHandler() {
        super();
    }

    /**
     * @return true when the stored data changed
     */
    public abstract boolean handleJSONResponse(JSONObject response, Uri uri);
}
