/*
 * Loads one of four "what's on" film lists from the location API by HTTP POST, but only when the
 * cached response for that endpoint is missing or older than 30 minutes. The constructor fixes the
 * endpoint URI from the type string. doInBackground consults the application's cache timestamp for
 * that URI before delegating to the superclass. createRequest attaches the cached data hash for
 * the same URI, and createResponseHandler passes the type and content resolver on to
 * WhatsOnResponseHandler.
 */
package uk.co.elvilia.androidapp.task;

import android.content.ContentResolver;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.handler.WhatsOnResponseHandler;
import uk.co.elvilia.androidapp.model.WhatsOn;
import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;

public class WhatsOnTask extends AbstractJSONTask<String, Void, Boolean> {

    private static final String TAG = WhatsOnTask.class.getSimpleName();

    private ContentResolver contentResolver;
    private String type = null;
    private String uri = null;

    public WhatsOnTask(final TaskTarget<Boolean> target, final ContentResolver contentResolver, final String type) {
        super(target);
        this.contentResolver = contentResolver;
        this.type = type;

        // The type is matched against the WhatsOnTypes enum names, so "SOON" selects the
        // coming-soon endpoint; any other string leaves uri null.
        if(WhatsOn.WhatsOnTypes.TOP.name().equals(type)) {
            this.uri = Constants.formatLocationApiUrl("%s/android-3.7.1/api/top-films");
        }
        else if(WhatsOn.WhatsOnTypes.NEW.name().equals(type)) {
            this.uri = Constants.formatLocationApiUrl("%s/android-3.7.1/api/new-films");
        }
        else if(WhatsOn.WhatsOnTypes.SOON.name().equals(type)) {
            this.uri = Constants.formatLocationApiUrl("%s/android-3.7.1/api/coming-soon-films");
        }
        else if(WhatsOn.WhatsOnTypes.RECOMMENDED.name().equals(type)) {
            this.uri = Constants.formatLocationApiUrl("%s/android-3.7.1/api/recommended-films");
        }
	}
    
    /* (non-Javadoc)
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected Boolean doInBackground(final String... params) {
        // Only perform JSON call if necessary (necessary if not cached or cache expired)
        if (isCallNecessary()) {
            Log.i(TAG, "No data in cache or cache is expired, reading data via JSON");
            // Runs only when isCallNecessary reports that the cache is empty or stale.
            return super.doInBackground(params);
        } else {
            Log.i(TAG, "Using cached data");
            // Returns false without sending any request while the cached data for this URI is
            // still fresh.
            return false;
        }
    }

    /**
     * Determines whether the JSON call is necessary, i. e. whether the cache is not filled or its TTL expired
     * @return true if JSON call is necessary, false otherwise
     */
    private boolean isCallNecessary() {
        Log.i(TAG, "Checking whether a films-by-cinema call is necessary");

        // Max age is fixed: 1/2 hours ttl (30min)
        long maxAge = WhatsOn.WhatsOnTypes.TOP.name().equals(type) ||
                WhatsOn.WhatsOnTypes.NEW.name().equals(type) ||
                WhatsOn.WhatsOnTypes.SOON.name().equals(type) ||
                WhatsOn.WhatsOnTypes.RECOMMENDED.name().equals(type) ? 1000 * 60 * 30 : 0;

        // Determine last response age (timestamp)
        long lastCallAge = System.currentTimeMillis() - ELVILIAApplication.getInstance().getApiCacheLastTimestamp(uri);

        // Strict comparison: with a last call 20 minutes ago, 1,200,000 > 1,800,000 is false and
        // the cache is used; at 31 minutes a call is made; exactly 30 minutes still counts as
        // fresh.
        boolean callNecessary = lastCallAge > maxAge;

        Log.i(TAG, String.format("Call whats on is%s necessary (by timestamp), last call is %d ms ago", (callNecessary ? "" : " not"), lastCallAge));

        return callNecessary;
    }

    /* (non-Javadoc)
     * @see uk.co.elvilia.androidapp.task.AbstractJSONTask#createRequest(java.lang.Object[])
     */
    @Override
    public HttpUriRequest createRequest(final String... params) {

        // The hash is looked up under the same URI as the timestamp, so each list type keeps its
        // own cache entry.
        String dataHash = ELVILIAApplication.getInstance().getApiCacheDataHash(uri);

        HttpPost request = new HttpPost(uri);
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // Add data hash parameter to request if available
        if (dataHash != null) {
            Log.d(TAG, "Use dataHash: " + dataHash);
            parameters.add(new BasicNameValuePair("dataHash", dataHash));
        }

        try {

            request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
        } catch(final UnsupportedEncodingException ex) {
            final String msg = "Failed to build POST parameters whats on API call: " + ex.getMessage();
            Log.e(TAG, msg, ex);
            // Wraps the checked encoding exception so createRequest keeps an unchecked signature.
            throw new RuntimeException(msg, ex);
        }

        logFullURI(TAG, request.getURI().toString(), parameters);

        return request;
    }

    /* (non-Javadoc)
     * @see uk.co.elvilia.androidapp.task.AbstractJSONTask#createResponseHandler(java.lang.Object[])
     */
    @Override
    protected TypedResponseHandler<Boolean> createResponseHandler(final String... params) {
        // A new handler is built per call, carrying the type chosen at construction.
        return new WhatsOnResponseHandler(type, contentResolver);
    }

	/**
	 * The endpoint picked in the constructor, or null for an unrecognised type.
	 */
	public String getUri() {
		return uri;
	}
}
