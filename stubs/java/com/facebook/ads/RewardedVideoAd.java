// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {

    private final String _placementId;
    private RewardedVideoAdExtendedListener _listener;
    private volatile boolean _loaded = false;

    public RewardedVideoAd(Context context, String placementId) {
        _placementId = placementId;
    }

    public RewardedVideoAdLoadConfigBuilder buildLoadAdConfig() {
        return new RewardedVideoAdLoadConfigBuilder();
    }

    /**
     * Any non-empty placement id fills, and no request is made, unlike the Audience Network SDK,
     * which fetches the ad.
     */
    public void loadAd(RewardedVideoAdLoadConfig config) {
        final RewardedVideoAdExtendedListener listener = config._listener;
        final boolean filled = _placementId != null && !_placementId.isEmpty();
        _listener = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _loaded = true;
                    listener.onAdLoaded(RewardedVideoAd.this);
                } else {
                    listener.onError(RewardedVideoAd.this, new AdError(AdError.NO_FILL, "No fill"));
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
     * Plays no video, unlike the Audience Network SDK; it only posts impression, completed and
     * closed, in that order.
     */
    public void show() {
        _loaded = false;
        final RewardedVideoAdExtendedListener listener = _listener;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onLoggingImpression(RewardedVideoAd.this);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoCompleted();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRewardedVideoClosed();
            }
        });
    }

    public void destroy() {
    }

    public static final class RewardedVideoAdLoadConfigBuilder {

        private RewardedVideoAdExtendedListener _listener;

        private RewardedVideoAdLoadConfigBuilder() {
        }

        public RewardedVideoAdLoadConfigBuilder withAdListener(RewardedVideoAdExtendedListener listener) {
            _listener = listener;
            return this;
        }

        /**
         * The bid is ignored here, while the Audience Network SDK loads the ad from it.
         */
        public RewardedVideoAdLoadConfigBuilder withBid(String bid) {
            return this;
        }

        public RewardedVideoAdLoadConfig build() {
            return new RewardedVideoAdLoadConfig(_listener);
        }
    }

    public static final class RewardedVideoAdLoadConfig {

        private final RewardedVideoAdExtendedListener _listener;

        private RewardedVideoAdLoadConfig(RewardedVideoAdExtendedListener listener) {
            _listener = listener;
        }
    }
}
