/*
 * createRequest posts a UTF-8 form to the get-rewards API URL. The form always starts with apiKey,
 * followed by each non-null positional parameter under its name. The reply is parsed by a
 * RewardsResponseHandler into Rewards.
 */
package uk.co.elvilia.androidapp.task;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

import uk.co.elvilia.androidapp.Constants;
import uk.co.elvilia.androidapp.handler.RewardsResponseHandler;
import uk.co.elvilia.androidapp.json.Rewards;
import uk.co.elvilia.androidapp.util.http.TypedResponseHandler;

/**
 * Logs the member in (username, password and reCAPTCHA token) or refreshes the member's rewards
 * (username and access token). Parameters: username, password, dataHash, recaptchaToken,
 * accessToken; null ones are left out of the form.
 */
public class RewardsTask extends AbstractJSONTask<String, Void, Rewards> {

	/**
	 * Position matters: params[i] is sent as PARAMETER_NAMES[i], so a caller skips a parameter by
	 * passing null in its slot.
	 */
	private static final String[] PARAMETER_NAMES = {"username", "password", Constants.API_DATA_HASH_PARAM, "recaptchaToken", "accessToken"};

	public RewardsTask(final TaskTarget<Rewards> target) {
		super(target);
	}

	@Override
	public HttpUriRequest createRequest(final String... params) {
		final HttpPost request = new HttpPost(Constants.formatLocationApiUrl(Constants.API_URL_GET_REWARDS));
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("apiKey", Constants.API_KEY));
		// The loop stops at the shorter of the two arrays, so arguments after the fifth are
		// ignored. For example, ("bob", null, null, null, "tok") sends apiKey, username=bob and
		// accessToken=tok.
		for (int i = 0; i < PARAMETER_NAMES.length && i < params.length; i++) {
			if (params[i] != null) {
				parameters.add(new BasicNameValuePair(PARAMETER_NAMES[i], params[i]));
			}
		}
		try {
			request.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
		} catch (final UnsupportedEncodingException e) {
			// Java guarantees UTF-8 support, so this only wraps the checked exception.
			throw new RuntimeException("Failed to build POST parameters get-rewards API call", e);
		}
		return request;
	}

	@Override
	protected TypedResponseHandler<Rewards> createResponseHandler(final String... params) {
		// Each request gets its own handler; the params are not used here.
		return new RewardsResponseHandler();
	}
}
