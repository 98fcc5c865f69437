package uk.co.elvilia.androidapp.handler;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.model.VersionUpdateInfo;
import uk.co.elvilia.androidapp.util.http.AbstractTypedJSONResponseHandler;

/**
 * Reads the update answer: its data block describes a newer version; without one the result stays
 * null (no update offered).
 */
public class VersionUpdateResponseHandler extends AbstractTypedJSONResponseHandler<VersionUpdateInfo> {

    private static final String TAG = VersionUpdateResponseHandler.class.getSimpleName();

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        try {
            final String dataHash = response.getJSONObject("config").getString("dataHash");
            final JSONObject data = response.optJSONObject("data");
            if (data != null) {
                setResult(new VersionUpdateInfo(data));
            }
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);
            return data != null;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to read update response", e);
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        }
        return false;
    }
}
