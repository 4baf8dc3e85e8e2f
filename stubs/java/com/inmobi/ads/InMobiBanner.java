// Stand-in for the InMobi SDK so that SayMed's InMobi plugin runs here; not the vendor's code.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

/**
 * Unlike the InMobi SDK, which fetches an ad, load only posts success for a positive placement id
 * and no fill otherwise; the other setters here ignore their arguments.
 */
public class InMobiBanner extends FrameLayout {
    public enum AnimationType {
        ANIMATION_OFF
    }

    private final long _placementId;
    private BannerAdEventListener _listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        _placementId = placementId;
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (320 * density));
        setMinimumHeight((int) (50 * density));
    }

    public void setListener(BannerAdEventListener listener) {
        _listener = listener;
    }

    public void setEnableAutoRefresh(boolean enabled) {
    }

    public void setAnimationType(AnimationType animationType) {
    }

    public void setExtras(Map<String, String> extras) {
    }

    public void load() {
        final BannerAdEventListener listener = _listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_placementId > 0) {
                    listener.onAdLoadSucceeded(InMobiBanner.this);
                } else {
                    listener.onAdLoadFailed(InMobiBanner.this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL));
                }
            }
        });
    }

    public void destroy() {
    }
}
