// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private volatile AdListener _listener;
    private String _adUnitId;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        _listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        float density = getContext().getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    /**
     * Any non-empty ad unit id fills, and the request is ignored, unlike the Google Mobile Ads
     * SDK, which loads an ad over the network.
     */
    public void loadAd(AdRequest request) {
        final boolean filled = _adUnitId != null && !_adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _listener.onAdLoaded();
                } else {
                    _listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
                }
            }
        });
    }

    public void destroy() {
    }
}
