/*
 * Holds the state shared by the AppLovin plugin classes: the SDK instance set during init, a cache
 * of rewarded ad objects per zone id, and a set of placements flagged after broken shows. register
 * bundles the plugin configuration with the init, banner, interstitial and rewarded factories for
 * the plugin registry. It also sorts AppLovin load error codes into no fill or the mediation
 * layer's error codes.
 */
package by.pellevan.med.plugins.applovin;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;
import java.util.HashSet;

public final class AppLovinPlugin {
    /*pp*/ static final long SHOW_ERROR_TIME_MS = 500;

    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.AppLovin, 2020031804, AppLovinSdk.VERSION);
    /**
     * Null until AppLovinInit sets it; getInstance and isDisabled rely on init having run first.
     */
    private static AppLovinSdk _instance;

    /**
     * One rewarded object per zone id, reused by every fetch for that zone.
     */
    private static final HashMap<String, AppLovinIncentivizedInterstitial> _rewardedAds = new HashMap<>();
    /**
     * Accessed only inside blocks synchronized on the set itself.
     */
    private static final HashSet<String> _suspiciousAd = new HashSet<>();

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                AppLovinInit.factory,
                AppLovinBanner.factory,
                AppLovinInterstitial.factory,
                AppLovinRewarded.factory)
                ;
    }

    static void setInstance(AppLovinSdk instance, PluginDeps deps) {
        AppLovinPlugin._instance = instance;
    }

    static AppLovinSdk getInstance() {
        return _instance;
    }

    static AppLovinIncentivizedInterstitial createOrGetRewarded(String zoneId) {
        AppLovinIncentivizedInterstitial ad = _rewardedAds.get(zoneId);
        // The first call for a zone creates the object from the current SDK instance; later calls
        // return the cached one.
        if (ad == null) {
            ad = AppLovinIncentivizedInterstitial.create(zoneId, _instance);
            _rewardedAds.put(zoneId, ad);
        }
        return ad;
    }

    static void addSuspiciousAd(String placementId) {
        synchronized (_suspiciousAd) {
            _suspiciousAd.add(placementId);
        }
    }

    static boolean isSuspiciousAd(String placementId) {
        // Empty placement ids are never suspicious, so zone-less requests are never blocked by
        // this check.
        if (placementId.isEmpty()) {
            return false;
        }
        synchronized (_suspiciousAd) {
            return _suspiciousAd.contains(placementId);
        }
    }

    static boolean isDisabled() {
        return !AppLovinPlugin._instance.isEnabled();
    }

    static boolean isNoFill(int errorCode) {
        // Only these two codes count as no fill; all others go through toSayErrorCode.
        return errorCode == 204 || errorCode == -100;
    }

    // maps AppLovin error codes to plugin error codes
    static int toSayErrorCode(int appLovinErrorCode) {
        // Example: -6 gives a show error and -103 a network error; any code not listed falls to
        // the internal error.
        switch (appLovinErrorCode) {
        case -103:
        case -102:
            return ErrorCodes.PLUGIN_NETWORK_ERROR;

        case -7:
            return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;

        case -6:
            return ErrorCodes.PLUGIN_SHOW_ERROR;

        default:
            return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }
}
