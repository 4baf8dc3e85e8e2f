// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AdColony {

    private static Context _context;
    private static AdColonyRewardListener _rewardListener;

    private AdColony() {
    }

    public static String getSDKVersion() {
        return "4.2.4";
    }

    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        _context = activity.getApplicationContext();
        return true;
    }

    public static void setAppOptions(AdColonyAppOptions options) {
    }

    /**
     * Answers on the main looper without any network request: filled for any non-empty zone id and
     * not filled for a null or empty one, unlike the AdColony SDK, which asks its servers for an
     * ad.
     */
    public static void requestAdView(final String zoneId, final AdColonyAdViewListener listener, AdColonyAdSize size, AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zoneId == null || zoneId.isEmpty()) {
                    listener.onRequestNotFilled(new AdColonyZone());
                } else {
                    listener.onRequestFilled(new AdColonyAdView(_context, size));
                }
            }
        });
    }

    public static void requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (zoneId == null || zoneId.isEmpty()) {
                    listener.onRequestNotFilled(new AdColonyZone());
                } else {
                    listener.onRequestFilled(new AdColonyInterstitial(listener));
                }
            }
        });
    }

    public static void setRewardListener(AdColonyRewardListener listener) {
        _rewardListener = listener;
    }

    // the reward of one show goes to the listener set before it
    static AdColonyRewardListener takeRewardListener() {
        AdColonyRewardListener listener = _rewardListener;
        _rewardListener = null;
        return listener;
    }
}
