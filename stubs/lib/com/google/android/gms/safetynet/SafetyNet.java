// Stand-in for Play Services' com.google.android.gms.safetynet.SafetyNet: the entry point that hands out
// the (stand-in) SafetyNet client.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    /**
     * The context is ignored, unlike the library, which binds the client to it.
     */
    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient();
    }
}
