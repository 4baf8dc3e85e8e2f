// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InneractiveAdManager {
    public static String getVersion() {
        return "7.5.4";
    }

    public static void initialize(Context context, String appId) {
    }

    public static void setLogLevel(int level) {
    }

    public static void setGdprConsent(boolean consent) {
    }

    public static void clearGdprConsentData() {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
