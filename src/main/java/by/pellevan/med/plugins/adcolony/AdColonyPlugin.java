/*
 * Registers the AdColony network with the mediation core: one shared config, then the init,
 * banner, interstitial and rewarded factories, with the same three ad factories also registered
 * for RTB.
 */
package by.pellevan.med.plugins.adcolony;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RtbPlugin;

import com.adcolony.sdk.AdColony;

public final class AdColonyPlugin {

    /**
     * Also read by AdColonyInit; the last value is the version the AdColony SDK reports at
     * runtime.
     */
    static final PluginConfig config = new PluginConfig(
        PluginNetwork.AdColony,
        2020092300,
        AdColony.getSDKVersion()
    );

    public static PluginReg.Record register() {
        return new PluginReg.Record(config, AdColonyInit.factory, AdColonyBannerPlugin.factory, AdColonyInterstitialPlugin.factory, AdColonyRewardedPlugin.factory)
            .withRtb(RtbPlugin.NONE, AdColonyBannerPlugin.factory, AdColonyInterstitialPlugin.factory, AdColonyRewardedPlugin.factory);
    }
}
