// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import android.content.Context;

public final class AdRegistration {

    private static final AdRegistration _instance = new AdRegistration();

    static boolean testMode = false;

    private AdRegistration() {
    }

    public static AdRegistration getInstance(String appId, Context context) {
        return _instance;
    }

    public static void enableLogging(boolean enabled) {
    }
}
