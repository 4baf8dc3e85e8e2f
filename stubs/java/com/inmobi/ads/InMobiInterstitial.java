// Stand-in for the InMobi SDK so that SayMed's InMobi plugin runs here; not the vendor's code.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

public class InMobiInterstitial {
    private final long _placementId;
    private final InterstitialAdEventListener _listener;
    private volatile boolean _ready = false;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        _placementId = placementId;
        _listener = listener;
    }

    public void setExtras(Map<String, String> extras) {
    }

    /**
     * Nothing is fetched, unlike the InMobi SDK: a positive placement id succeeds and any other
     * gives no fill.
     */
    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (_placementId > 0) {
                    _ready = true;
                    _listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    _listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                }
            }
        });
    }

    public boolean isReady() {
        return _ready;
    }

    /**
     * Nothing is shown, unlike InMobi: displayed and dismissed are posted back to back.
     */
    public void show() {
        _ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdDisplayed(InMobiInterstitial.this);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
