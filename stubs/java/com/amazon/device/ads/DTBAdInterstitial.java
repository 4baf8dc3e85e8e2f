// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class DTBAdInterstitial {

    private final DTBAdInterstitialListener _listener;

    public DTBAdInterstitial(Context context, DTBAdInterstitialListener listener) {
        _listener = listener;
    }

    /**
     * Fills whenever the render map is non-empty and passes a null ad, unlike the APS SDK, which
     * loads the bid's creative.
     */
    public void fetchAd(Map<String, Object> renderMap) {
        final boolean filled = renderMap != null && !renderMap.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _listener.onAdLoaded(null);
                } else {
                    _listener.onAdFailed(null);
                }
            }
        });
    }

    public void show() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdOpen(null);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdClosed(null);
            }
        });
    }
}
