// Stand-in for Play Services' com.google.android.gms.safetynet.SafetyNetClient: a plain reCAPTCHA check
// that asks the user nothing and answers with a token made from the site key and a running number; an
// empty site key fails as the real service does.
package com.google.android.gms.safetynet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.atomic.AtomicInteger;

public class SafetyNetClient {
    private static final AtomicInteger sCount = new AtomicInteger();

    SafetyNetClient() {
    }

    public Task<SafetyNetApi.RecaptchaTokenResponse> verifyWithRecaptcha(String siteKey) {
        TaskCompletionSource<SafetyNetApi.RecaptchaTokenResponse> source = new TaskCompletionSource<>();
        if (siteKey == null || siteKey.isEmpty()) {
            source.setException(new ApiException(CommonStatusCodes.DEVELOPER_ERROR, "missing reCAPTCHA site key"));
        } else {
            source.setResult(new SafetyNetApi.RecaptchaTokenResponse("recaptcha-" + siteKey + "-" + sCount.incrementAndGet()));
        }
        return source.getTask();
    }
}
