// Stand-in for the IronSource SDK so that SayMed's IronSource plugin runs here; not the vendor's code.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class IronSource {
    public enum AD_UNIT {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private static volatile ISDemandOnlyInterstitialListener _interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener _rewardedListener;
    private static volatile boolean _initialized = false;
    private static final Set<String> _readyInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> _readyRewarded = Collections.synchronizedSet(new HashSet<String>());

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void setConsent(boolean consent) {
    }

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        _interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        _rewardedListener = listener;
    }

    public static void setMediationType(String mediationType) {
    }

    /**
     * Only sets a flag here, ignoring the app key and ad units, unlike IronSource, which
     * initializes the SDK with them.
     */
    public static void initISDemandOnly(Activity activity, String appKey, AD_UNIT... adUnits) {
        _initialized = true;
    }

    /**
     * A fixed token once init was called, whereas IronSource generates bidding data for each
     * request.
     */
    public static String getISDemandOnlyBiddingData() {
        return _initialized ? "ironsource-bidding-data" : null;
    }

    /**
     * No ad is fetched: any non-empty id after init is marked ready, unlike IronSource, which
     * requests the ad from its servers.
     */
    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (_initialized && instanceId != null && !instanceId.isEmpty()) {
                    _readyInterstitials.add(instanceId);
                    _interstitialListener.onInterstitialAdReady(instanceId);
                } else {
                    _interstitialListener.onInterstitialAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    /**
     * The adm payload is ignored here, while IronSource loads the bid ad from it.
     */
    public static void loadISDemandOnlyInterstitialWithAdm(String instanceId, String adm) {
        loadISDemandOnlyInterstitial(instanceId);
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return _readyInterstitials.contains(instanceId);
    }

    /**
     * Nothing is displayed, even for an id that never loaded; opened and closed are posted back to
     * back, unlike IronSource, which shows the ad.
     */
    public static void showISDemandOnlyInterstitial(final String instanceId) {
        _readyInterstitials.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                _interstitialListener.onInterstitialAdOpened(instanceId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                _interstitialListener.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (_initialized && instanceId != null && !instanceId.isEmpty()) {
                    _readyRewarded.add(instanceId);
                    _rewardedListener.onRewardedVideoAdLoadSuccess(instanceId);
                } else {
                    _rewardedListener.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(509, "No ads to show"));
                }
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideoWithAdm(String instanceId, String adm) {
        loadISDemandOnlyRewardedVideo(instanceId);
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return _readyRewarded.contains(instanceId);
    }

    /**
     * Plays no video, unlike IronSource; opened, rewarded and closed are posted in that order, so
     * every show grants the reward.
     */
    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        _readyRewarded.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                _rewardedListener.onRewardedVideoAdOpened(instanceId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                _rewardedListener.onRewardedVideoAdRewarded(instanceId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                _rewardedListener.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
