package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginReg;

public final class VunglePlugin {
    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Vungle,
            2020110200,
            "6.8.1"
    );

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

    static int toSayErrorCode(int vungleErrorCode) {
        switch (vungleErrorCode) {
            case 3:
                return -100;

            case 4:
            case 9:
            case 15:
                return -900;

            case 6:
            case 7:
            case 13:
                return -100;

            case 10:
                return 1;

            case 20:
                return 4;

            default:
                return 100;
        }
    }
}
