// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.util.Map;

public class DTBAdView extends FrameLayout {

    private final DTBAdBannerListener _listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        _listener = listener;
    }

    /**
     * Fills whenever the render map is non-empty, with no request made, unlike the APS SDK, which
     * loads the bid's creative.
     */
    public void fetchAd(Map<String, Object> renderMap) {
        final boolean filled = renderMap != null && !renderMap.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _listener.onAdLoaded(DTBAdView.this);
                } else {
                    _listener.onAdFailed(DTBAdView.this);
                }
            }
        });
    }

    public void destroy() {
    }
}
