// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private volatile AdListener _listener;
    private String _adUnitId;
    private volatile boolean _loaded = false;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    /**
     * Any non-empty ad unit id fills, and the request is ignored, unlike the Google Mobile Ads
     * SDK, which loads over the network.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = _adUnitId != null && !_adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _loaded = true;
                    _listener.onAdLoaded();
                } else {
                    _listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
                }
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /**
     * Shows nothing, unlike the Google Mobile Ads SDK; it only posts opened, then closed.
     */
    public void show() {
        _loaded = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdOpened();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                _listener.onAdClosed();
            }
        });
    }
}
