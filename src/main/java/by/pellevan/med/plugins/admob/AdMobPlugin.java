/*
 * Registers the AdMob network with the mediation layer and holds helpers shared by its banner,
 * interstitial and rewarded plugins. register bundles the plugin config with the init factory and
 * the three ad factories. setupRequest and requestErrorToSayErrorCode give every ad type the same
 * request settings and the same error mapping.
 */
package by.pellevan.med.plugins.admob;

import android.os.Bundle;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginReg;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class AdMobPlugin {
    /**
     * The SDK version is read during class initialization, so any failure in getSdkVersion stops
     * this class from loading.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.AdMob, 2020082400, getSdkVersion());

    public static PluginReg.Record register() {
        return new PluginReg.Record(pluginConfig, AdMobInit.factory, AdMobBanner.factory, AdMobInterstitial.factory, AdMobRewarded.factory);
    }

    static void setupRequest(AdRequest.Builder request, PluginDeps deps) {
        request.setRequestAgent("SayMed");

        // Test devices are added only when Mode puts AdMob in test mode.
        if (Mode.isNetworkInTestMode(PluginNetwork.AdMob)) {
            for (String deviceId : Mode.getAdMobTestDeviceIds()) {
                request.addTestDevice(deviceId);
            }
        }

        // When personal data may not be collected, the request carries an npa extra of "1" scoped
        // to AdMobAdapter.
        if (!deps.privacy.canCollectPersonalInfo()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            request.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    private static String getSdkVersion() {
        InputStream stream = null;
        // A missing properties file gives a null stream, and Properties.load then throws. That
        // failure, like any other here, is rethrown as a RuntimeException.
        try {
            stream = AdMobPlugin.class.getClassLoader().getResourceAsStream("play-services-ads.properties");
            Properties props = new Properties();
            props.load(stream);
            return props.getProperty("version");
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    ConsoleLog.log(LogLevel.Error, "", e);
                }
            }
        }
    }

    /**
     * Only invalid-request and network errors get codes of their own; every other code becomes
     * PLUGIN_INTERNAL_ERROR. All three callers handle no fill before calling this.
     */
    static int requestErrorToSayErrorCode(int requestError) {
        if (requestError == AdRequest.ERROR_CODE_INVALID_REQUEST)
            return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;

        if (requestError == AdRequest.ERROR_CODE_NETWORK_ERROR)
            return ErrorCodes.PLUGIN_NETWORK_ERROR;

        return ErrorCodes.PLUGIN_INTERNAL_ERROR;
    }
}
