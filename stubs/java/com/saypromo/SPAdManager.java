// Stand-in for the SayPromo SDK so that SayMed's SayPromo plugin runs here; not the vendor's code.
package com.saypromo;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * No request or ad view is involved: any non-empty placement id fills on a later main-thread turn,
 * and a show only posts a start and then a COMPLETED finish. The no-fill error therefore arises
 * only for a null or empty id, and no skip or show error is ever reported.
 */
public class SPAdManager {
    public enum PlacementState {
        NO_FILL
    }

    public enum FinishState {
        COMPLETED,
        SKIPPED,
        ERROR
    }

    public enum SayPromoAdsError {
        NO_FILL,
        INITIALIZE_FAILED,
        INIT_SANITY_CHECK_FAIL,
        AD_BLOCKER_DETECTED,
        DEVICE_ID_ERROR,
        INVALID_ARGUMENT,
        NOT_INITIALIZED,
        VIDEO_PLAYER_ERROR,
        SHOW_ERROR
    }

    private static volatile ISayPromoAdsExtendedListener _interstitialListener;
    private static volatile ISayPromoAdsExtendedListener _rewardedListener;
    private static volatile String _interstitialPlacementId;
    private static final Set<String> _readyInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> _readyRewarded = Collections.synchronizedSet(new HashSet<String>());

    public static String getSDKVersion() {
        return "2.1.0";
    }

    public static void loadInterstitial(Activity activity, String appId, String placementId, String adm, ISayPromoAdsExtendedListener listener) {
        requestInterstitialWithCustomEventInfo(activity, appId, placementId, listener);
    }

    public static void requestInterstitialWithCustomEventInfo(Activity activity, String appId, String placementId, ISayPromoAdsExtendedListener listener) {
        _interstitialListener = listener;
        _interstitialPlacementId = placementId;
        load(placementId, listener, _readyInterstitials);
    }

    public static boolean isInterstitialReady(String placementId) {
        return _readyInterstitials.contains(placementId);
    }

    public static void showInterstitialWithCustomEventInfo(Activity activity) {
        show(_interstitialPlacementId, _interstitialListener, _readyInterstitials);
    }

    public static void clearInterstitialDelegate() {
        _interstitialListener = null;
    }

    public static void requestRewardedVideoWithCustomEventInfo(Activity activity, String appId, String placementId, ISayPromoAdsExtendedListener listener) {
        _rewardedListener = listener;
        load(placementId, listener, _readyRewarded);
    }

    public static boolean isRewardedReady(String placementId) {
        return _readyRewarded.contains(placementId);
    }

    public static void showRewardedVideoWithCustomEventInfo(Activity activity, String placementId) {
        show(placementId, _rewardedListener, _readyRewarded);
    }

    public static void clearRewardedDelegate() {
        _rewardedListener = null;
    }

    private static void load(final String placementId, final ISayPromoAdsExtendedListener listener, final Set<String> ready) {
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId != null && !placementId.isEmpty()) {
                    ready.add(placementId);
                    listener.onSayPromoAdsReady(placementId);
                } else {
                    listener.onSayPromoAdsError(SayPromoAdsError.NO_FILL, placementId);
                }
            }
        });
    }

    private static void show(final String placementId, final ISayPromoAdsExtendedListener listener, Set<String> ready) {
        ready.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSayPromoAdsStart(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSayPromoAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
