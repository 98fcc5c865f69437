// Stand-in for Play Services' com.google.android.gms.common.api.CommonStatusCodes: status codes of a
// failed call and their names.
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int DEVELOPER_ERROR = 10;
    public static final int ERROR = 13;
    public static final int TIMEOUT = 15;

    protected CommonStatusCodes() {
    }

    /**
     * Only six codes have names here; the library names many more, such as SIGN_IN_REQUIRED.
     */
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case NETWORK_ERROR:
                return "NETWORK_ERROR";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            case DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case ERROR:
                return "ERROR";
            case TIMEOUT:
                return "TIMEOUT";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
