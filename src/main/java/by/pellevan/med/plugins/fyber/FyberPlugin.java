/*
 * Registers the Fyber network with the mediation layer and translates Inneractive error codes into
 * the mediation layer's own codes.
 */
package by.pellevan.med.plugins.fyber;

import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;

public class FyberPlugin {

    public static final PluginConfig pluginConfig = new PluginConfig(
            PluginNetwork.Fyber,
            2020040804,
            InneractiveAdManager.getVersion()
    );

    public static PluginReg.Record register() {
        // The record supplies the init, banner and interstitial factories, with rewarded given as
        // RewardedPlugin.NONE.
        return new PluginReg.Record(
                pluginConfig,
                FyberInit.factory,
                FyberBanner.factory,
                FyberInterstitial.factory,
                RewardedPlugin.NONE
        );
    }

    /**
     * Timeouts and connection errors become network errors, app, input and spot problems become
     * configuration errors, and an uninitialized SDK becomes illegal state; any other code,
     * NO_FILL included if passed, maps to PLUGIN_INTERNAL_ERROR.
     */
    static int toSayErrorCode(InneractiveErrorCode errorCode) {
        switch (errorCode) {
            case CONNECTION_TIMEOUT: case CONNECTION_ERROR: case LOAD_TIMEOUT:
                return ErrorCodes.PLUGIN_NETWORK_ERROR;
            case UNKNOWN_APP_ID: case INVALID_INPUT: case ERROR_CONFIGURATION_MISMATCH: case SPOT_DISABLED:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;
            case SDK_NOT_INITIALIZED:
                return ErrorCodes.ILLEGAL_STATE;
            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }
}
