/*
 * Registers the SayPromo network with the mediation layer and holds the state and helpers shared
 * by its init, interstitial and rewarded plugins. register returns init, interstitial and rewarded
 * factories with no banner. For RTB only the interstitial factory is supplied. The app id is
 * stored statically by init and read by each fetch. The two error helpers turn SDK error values
 * into mediation error codes and messages.
 */
package by.pellevan.med.plugins.saypromo;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;
import by.pellevan.med.plugins.RtbPlugin;

import com.saypromo.SPAdManager;

public final class SayPromoPlugin {
    /**
     * Combines the network id, a fixed numeric value and the SDK version that SPAdManager reports
     * when this class loads.
     */
    static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.SayPromo,
            2020042900,
            SPAdManager.getSDKVersion()
    );

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                SayPromoInit.factory,
                BannerPlugin.NONE,
                SayPromoInterstitial.factory,
                SayPromoRewarded.factory
        ).withRtb(
                RtbPlugin.NONE,
                BannerPlugin.NONE,
                SayPromoInterstitial.factory,
                RewardedPlugin.NONE);
    }

    /**
     * Null until SayPromoInit stores an id. While it is null, fetches fail with an illegal-state
     * error.
     */
    private static String _appId = null;

    static void setAppId(String appId) {
        _appId = appId;
    }

    static String getAppId() {
        return _appId;
    }

    static int toSayErrorCode(SPAdManager.SayPromoAdsError error) {
        // Groups SDK errors by stage: initialization problems, bad arguments, use before init and
        // playback errors. Anything else, no fill included, maps to an internal error. Before
        // show, though, the plugins report no fill on their own and never pass it here.
        switch (error) {
            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
            case AD_BLOCKER_DETECTED:
            case DEVICE_ID_ERROR:
                return ErrorCodes.PLUGIN_INIT_ERROR;
            case INVALID_ARGUMENT:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;
            case NOT_INITIALIZED:
                return ErrorCodes.ILLEGAL_STATE;
            case VIDEO_PLAYER_ERROR:
            case SHOW_ERROR:
                return ErrorCodes.PLUGIN_SHOW_ERROR;
            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }

    static String toSayErrorMessage(SPAdManager.SayPromoAdsError error) {
        // The message is the error's string form after a fixed network prefix.
        return "SayPromo " + error;
    }
}
