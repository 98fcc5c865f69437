// Stand-in for Play Services' com.google.android.gms.safetynet.SafetyNetApi: holds the reCAPTCHA answer type.
package com.google.android.gms.safetynet;

public interface SafetyNetApi {

    class RecaptchaTokenResponse {
        private final String mToken;

        RecaptchaTokenResponse(String token) {
            mToken = token;
        }

        public String getTokenResult() {
            return mToken;
        }
    }
}
