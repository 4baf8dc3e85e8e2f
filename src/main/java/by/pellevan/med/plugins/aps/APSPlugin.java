/*
 * Registers the APS network with init, banner and interstitial factories, no rewarded support, and
 * a waterfall middleware. The middleware is built on one static ad service shared across the
 * package, and the config's SDK version is read by reflection when the class initializes.
 */
package by.pellevan.med.plugins.aps;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import java.lang.reflect.Field;

public final class APSPlugin {

    public static final PluginConfig pluginConfig
            = new PluginConfig(PluginNetwork.APS, 2020063001, apsSdkVersion());

    static final APSAdService adService = new APSAdService();

    public static PluginReg.Record register() {
        return new PluginReg.Record(
                pluginConfig,
                APSInit.factory,
                APSBanner.factory,
                APSInterstitial.factory,
                RewardedPlugin.NONE)
                .withMiddleware(new APSMiddleware(adService));
    }

    /**
     * Reads the static SDK_VERSION field of the SDK's constants class; get(null) works because the
     * field is static. Any failure is rethrown as a RuntimeException, which aborts initialization
     * of this class.
     */
    private static String apsSdkVersion() {
        try {
            final Class<?> dtbConstantsClass = Class.forName("com.amazon.device.ads.DtbConstants");
            final Field sdkVersionField = dtbConstantsClass.getDeclaredField("SDK_VERSION");
            sdkVersionField.setAccessible(true);
            return (String) sdkVersionField.get(null);
        } catch (Exception e) {
            throw new RuntimeException("Can't get APS SDK version", e);
        }
    }
}
