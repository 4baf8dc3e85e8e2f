/*
 * Holds the Vungle PluginConfig shared by every plugin in this package, the registration record
 * that wires their factories into the mediation layer, and the translation from Vungle exception
 * codes to the mediation ErrorCodes.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginReg;

public final class VunglePlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Vungle,
            2020110200,
            "6.8.1"
    );

    /**
     * The waterfall side registers init, banner, interstitial and rewarded. The bidding side adds
     * VungleRtb for tokens, reuses the interstitial and rewarded factories, and uses
     * BannerPlugin.NONE, so no bidding banner is registered.
     */
    public static PluginReg.Record register() {
        return new PluginReg.Record(
                VunglePlugin.pluginConfig,

                VungleInit.factory,
                VungleBannerPlugin.factory,
                VungleInterstitial.factory,
                VungleRewarded.factory
        ).withRtb(
                VungleRtb.factory,
                BannerPlugin.NONE,
                VungleInterstitial.factory,
                VungleRewarded.factory
        );
    }

    /**
     * Unlisted codes fall to PLUGIN_INTERNAL_ERROR. For example, 20 gives PLUGIN_NETWORK_ERROR,
     * while 3, 6, 7 and 13 all give PLUGIN_CONFIGURATION_ERROR.
     */
    static int toSayErrorCode(int vungleErrorCode) {
        switch (vungleErrorCode) {
            case 3:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;

            case 4:
            case 9:
            case 15:
                return ErrorCodes.ILLEGAL_STATE;

            case 6:
            case 7:
            case 13:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;

            case 10:
                return ErrorCodes.PLUGIN_SHOW_ERROR;

            case 20:
                return ErrorCodes.PLUGIN_NETWORK_ERROR;

            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }
}
