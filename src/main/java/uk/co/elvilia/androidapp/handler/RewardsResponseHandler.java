package uk.co.elvilia.androidapp.handler;

import android.net.Uri;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.elvilia.androidapp.ELVILIAApplication;
import uk.co.elvilia.androidapp.json.Rewards;
import uk.co.elvilia.androidapp.util.http.AbstractTypedJSONResponseHandler;

/**
 * Reads the get-rewards answer. The member's data is stored in the application; an error answer
 * is only the result, for the login screen to show.
 */
public class RewardsResponseHandler extends AbstractTypedJSONResponseHandler<Rewards> {

    private static final String TAG = RewardsResponseHandler.class.getSimpleName();

    @Override
    public boolean handleJSONResponse(final JSONObject response, final Uri uri) {
        try {
            final String dataHash = response.getJSONObject("config").getString("dataHash");
            final JSONObject data = response.optJSONObject("data");
            // no data block: the rewards are unchanged since the hash that was sent
            if (data == null) {
                setResult(ELVILIAApplication.getInstance().getCustomerDataRewards());
                return false;
            }
            final Rewards rewards = new Rewards(data);
            setResult(rewards);
            if (rewards.hasError()) {
                Log.i(TAG, "get-rewards answered: " + rewards.getError());
                ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
                return false;
            }
            ELVILIAApplication.getInstance().setCustomerDataRewards(rewards);
            ELVILIAApplication.getInstance().saveApiCache(uri.toString(), dataHash);
            return true;
        } catch (final JSONException e) {
            Log.e(TAG, "Failed to read get-rewards response", e);
            ELVILIAApplication.getInstance().deleteApiCache(uri.toString());
        }
        return false;
    }
}
