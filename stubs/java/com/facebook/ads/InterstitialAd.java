// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    private final String _placementId;
    private InterstitialAdExtendedListener _listener;
    private volatile boolean _loaded = false;

    public InterstitialAd(Context context, String placementId) {
        _placementId = placementId;
    }

    public InterstitialAdLoadConfigBuilder buildLoadAdConfig() {
        return new InterstitialAdLoadConfigBuilder();
    }

    /**
     * Any non-empty placement id fills, and no request is made, unlike the Audience Network SDK,
     * which fetches the ad.
     */
    public void loadAd(InterstitialAdLoadConfig config) {
        final InterstitialAdExtendedListener listener = config._listener;
        final boolean filled = _placementId != null && !_placementId.isEmpty();
        _listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _loaded = true;
                    listener.onAdLoaded(InterstitialAd.this);
                } else {
                    listener.onError(InterstitialAd.this, new AdError(AdError.NO_FILL, "No fill"));
                }
            }
        });
    }

    public boolean isAdLoaded() {
        return _loaded;
    }

    /**
     * Always false in this stub, while the Audience Network SDK reports true once an ad is no
     * longer valid.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    /**
     * Shows nothing, unlike the Audience Network SDK, which displays the ad; it only posts
     * displayed, then dismissed.
     */
    public void show() {
        _loaded = false;
        final InterstitialAdExtendedListener listener = _listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDisplayed(InterstitialAd.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInterstitialDismissed(InterstitialAd.this);
            }
        });
    }

    public void destroy() {
    }

    public static final class InterstitialAdLoadConfigBuilder {

        private InterstitialAdExtendedListener _listener;

        private InterstitialAdLoadConfigBuilder() {
        }

        public InterstitialAdLoadConfigBuilder withAdListener(InterstitialAdExtendedListener listener) {
            _listener = listener;
            return this;
        }

        /**
         * The bid is ignored here, while the Audience Network SDK loads the ad from it.
         */
        public InterstitialAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        public InterstitialAdLoadConfig build() {
            return new InterstitialAdLoadConfig(_listener);
        }
    }

    public static final class InterstitialAdLoadConfig {

        private final InterstitialAdExtendedListener _listener;

        private InterstitialAdLoadConfig(InterstitialAdExtendedListener listener) {
            _listener = listener;
        }
    }
}
