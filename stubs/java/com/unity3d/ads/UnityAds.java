// Stand-in for the Unity Ads SDK so that SayMed's Unity Ads plugin runs here; not the vendor's code.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UnityAds {
    public enum PlacementState {
        READY,
        WAITING,
        NO_FILL,
        NOT_AVAILABLE,
        DISABLED
    }

    public enum FinishState {
        COMPLETED,
        SKIPPED,
        ERROR
    }

    public enum UnityAdsError {
        VIDEO_PLAYER_ERROR,
        SHOW_ERROR,
        AD_BLOCKER_DETECTED,
        DEVICE_ID_ERROR,
        INITIALIZE_FAILED,
        INIT_SANITY_CHECK_FAIL,
        INVALID_ARGUMENT,
        FILE_IO_ERROR,
        INTERNAL_ERROR,
        NOT_INITIALIZED
    }

    private static volatile IUnityAdsExtendedListener _listener;
    private static volatile boolean _initialized = false;
    private static final Set<String> _ready = Collections.synchronizedSet(new HashSet<String>());

    public static String getVersion() {
        return "3.4.8";
    }

    /**
     * Marks init done and ignores the game id and flags, unlike Unity Ads, which sets up its
     * session from them.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsExtendedListener listener, boolean testMode, boolean enablePerPlacementLoad) {
        _listener = listener;
        _initialized = true;
    }

    public static boolean isInitialized() {
        return _initialized;
    }

    public static boolean isReady(String placementId) {
        return _ready.contains(placementId);
    }

    /**
     * No ad is downloaded: any non-empty id goes from WAITING to READY at once, unlike Unity Ads.
     */
    public static void load(final String placementId) {
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId != null && !placementId.isEmpty()) {
                    _ready.add(placementId);
                    _listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.READY);
                } else {
                    _listener.onUnityAdsPlacementStateChanged(placementId, PlacementState.WAITING, PlacementState.NO_FILL);
                }
            }
        });
    }

    /**
     * Plays nothing, unlike Unity Ads; start and a COMPLETED finish are posted back to back, even
     * for a placement never loaded.
     */
    public static void show(Activity activity, final String placementId) {
        _ready.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                _listener.onUnityAdsStart(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                _listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
