// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.out;

import android.content.Context;

public class MintegralSDK {
    private static volatile boolean _initialized = false;

    public static void init(Context context, String appId, String appKey) {
        _initialized = true;
    }

    // the stand-in's ad handlers fill only after init, as the SDK's do
    public static boolean isInitialized() {
        return _initialized;
    }
}
