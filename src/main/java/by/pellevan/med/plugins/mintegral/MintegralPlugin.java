/*
 * Describes the Mintegral adapter: its PluginConfig holds the network, a numeric plugin version
 * and the SDK version string. register() builds a record whose plain slots hold only the init
 * factory, with NONE for banner, interstitial and rewarded.
 */
package by.pellevan.med.plugins.mintegral;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

public final class MintegralPlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Mintegral,
            2020110200,
            "15.3.11"
    );

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                MintegralPlugin.pluginConfig,

                MintegralInit.factory,
                BannerPlugin.NONE,
                InterstitialPlugin.NONE,
                RewardedPlugin.NONE
        ).withRtb(
                MintegralRtb.factory,
                BannerPlugin.NONE,
                MintegralRtbInterstitial.factory,
                MintegralRtbRewarded.factory
        );
    }
}
