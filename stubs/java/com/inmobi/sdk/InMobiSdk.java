// Stand-in for the InMobi SDK so that SayMed's InMobi plugin runs here; not the vendor's code.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

public class InMobiSdk {
    public enum LogLevel {
        DEBUG
    }

    public static String getVersion() {
        return "9.0.7";
    }

    public static void setLogLevel(LogLevel level) {
    }

    public static void init(Context context, String appId, JSONObject consent, final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(null);
            }
        });
    }

    public static void updateGDPRConsent(JSONObject consent) {
    }
}
