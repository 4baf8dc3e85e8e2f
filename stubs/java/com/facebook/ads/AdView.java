// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {

    private final String _placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        _placementId = placementId;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    public AdViewLoadConfigBuilder buildLoadAdConfig() {
        return new AdViewLoadConfigBuilder();
    }

    /**
     * Any non-empty placement id fills, and no request is made, unlike the Audience Network SDK,
     * which loads the ad over the network.
     */
    public void loadAd(AdViewLoadConfig config) {
        final AdListener listener = config._listener;
        final boolean filled = _placementId != null && !_placementId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    listener.onAdLoaded(AdView.this);
                } else {
                    listener.onError(AdView.this, new AdError(AdError.NO_FILL, "No fill"));
                }
            }
        });
    }

    /**
     * Always false in this stub, while the Audience Network SDK reports true once an ad is no
     * longer valid.
     */
    public boolean isAdInvalidated() {
        return false;
    }

    public void destroy() {
    }

    public static final class AdViewLoadConfigBuilder {

        private AdListener _listener;

        private AdViewLoadConfigBuilder() {
        }

        public AdViewLoadConfigBuilder withAdListener(AdListener listener) {
            _listener = listener;
            return this;
        }

        public AdViewLoadConfig build() {
            return new AdViewLoadConfig(_listener);
        }
    }

    public static final class AdViewLoadConfig {

        private final AdListener _listener;

        private AdViewLoadConfig(AdListener listener) {
            _listener = listener;
        }
    }
}
