// Stand-in for the AppLovin SDK so that SayMed's AppLovin plugin runs here; not the vendor's code.
package com.applovin.adview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    // the stand-in's no-fill code, used when no zone id is given
    private static final int NO_FILL = 204;

    private final String _zoneId;
    private volatile AppLovinAd _ad;

    private AppLovinIncentivizedInterstitial(String zoneId) {
        _zoneId = zoneId;
    }

    public static AppLovinIncentivizedInterstitial create(String zoneId, AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(zoneId);
    }

    /**
     * Any non-empty zone id gives an ad, and no request is made, unlike the AppLovin SDK, which
     * loads one over the network.
     */
    public void preload(final AppLovinAdLoadListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (_zoneId == null || _zoneId.isEmpty()) {
                    listener.failedToReceiveAd(NO_FILL);
                } else {
                    _ad = new AppLovinAd();
                    listener.adReceived(_ad);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return _ad != null;
    }

    /**
     * Shows nothing and ignores the reward and click listeners, unlike the AppLovin SDK; it only
     * posts displayed, playback began, playback ended at 100 percent fully watched, then hidden.
     */
    public void show(Context context, Object rewardListener, final AppLovinAdVideoPlaybackListener playbackListener,
            final AppLovinAdDisplayListener displayListener, AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = _ad;
        _ad = null;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adDisplayed(ad);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                playbackListener.videoPlaybackBegan(ad);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                playbackListener.videoPlaybackEnded(ad, 100, true);
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                displayListener.adHidden(ad);
            }
        });
    }
}
