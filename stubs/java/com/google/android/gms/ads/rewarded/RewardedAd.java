// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public class RewardedAd {

    private final String _adUnitId;
    private volatile boolean _loaded = false;

    public RewardedAd(Context context, String adUnitId) {
        _adUnitId = adUnitId;
    }

    /**
     * Any non-empty ad unit id fills, and the request is ignored, unlike the Google Mobile Ads
     * SDK, which loads over the network.
     */
    public void loadAd(AdRequest request, final RewardedAdLoadCallback callback) {
        final boolean filled = _adUnitId != null && !_adUnitId.isEmpty();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _loaded = true;
                    callback.onRewardedAdLoaded();
                } else {
                    callback.onRewardedAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
                }
            }
        });
    }

    public boolean isLoaded() {
        return _loaded;
    }

    /**
     * Plays no ad, unlike the Google Mobile Ads SDK; it only posts opened, earned reward and
     * closed, in that order.
     */
    public void show(Activity activity, final RewardedAdCallback callback) {
        _loaded = false;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdOpened();
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onUserEarnedReward(new RewardItem());
            }
        });
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onRewardedAdClosed();
            }
        });
    }
}
