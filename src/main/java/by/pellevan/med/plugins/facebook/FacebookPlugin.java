/*
 * Registers the Facebook network's factories, with RTB variants for interstitial and rewarded ads
 * but none for banners. It also holds the default ad lifetime and the helpers that turn SDK errors
 * into framework codes, messages and no-fill checks.
 */
package by.pellevan.med.plugins.facebook;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginReg;

import com.facebook.ads.AdError;

public final class FacebookPlugin {

    public static final PluginConfig pluginConfig
            = new PluginConfig(PluginNetwork.Facebook, 2020042901, "6.1.0");

    private static final long MINUTE_MILLIS = 60 * 1000;
    /**
     * 60 × 60,000 ms = 3,600,000 ms.
     */
    static final long DEFAULT_EXPIRATION_TIME_MILLIS = 60 * MINUTE_MILLIS;

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                FacebookInit.factory,
                FacebookBanner.factory,
                FacebookInterstitial.factory,
                FacebookRewarded.factory)
                .withRtb(
                        FacebookRtb.factory,
                        BannerPlugin.NONE,
                        FacebookInterstitial.factory,
                        FacebookRewarded.factory);
    }

    static int toSayErrorCode(AdError adError) {
        // Codes not listed fall back to an internal error. 1002 maps to PLUGIN_TOO_FREQUENTLY, but
        // isNoFillError also matches it, so callers that check no-fill first report it as no fill.
        switch(adError.getErrorCode()) {
            case 7001:
            case 7002:
            case 7004:
                return ErrorCodes.ILLEGAL_STATE;
            case 2009:
            case 1000:
                return ErrorCodes.PLUGIN_NETWORK_ERROR;
            case 1002:
                return ErrorCodes.PLUGIN_TOO_FREQUENTLY;
            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }

    static String toSayErrorMessage(AdError adError) {
        // Example: code 1001 with message m gives "Facebook error 1001: m".
        return "Facebook error " + adError.getErrorCode() + ": " + adError.getErrorMessage();
    }

    static boolean isNoFillError(AdError adError) {
        return adError.getErrorCode() == 1002 || adError.getErrorCode() == 1001;
    }
}
