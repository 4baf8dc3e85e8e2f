/*
 * Initializes the Mintegral SDK as a mediation init plugin, built through the static factory. init
 * needs both "appId" and "appKey" in the server config, then calls MintegralSDK.init with the
 * application context and reports success. Only the app context is used, so no Activity is
 * required. Any error or thrown exception reaches the listener's onError and never leaves init.
 */
package by.pellevan.med.plugins.mintegral;

import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mintegral.msdk.out.MintegralSDK;

final class MintegralInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new MintegralInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private MintegralInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(MintegralPlugin.pluginConfig).build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, Listener listener) {
        try {
            JsonElement appIdElement = config.get("appId");
            String appId = appIdElement == null ? null : appIdElement.getAsString();
            JsonElement appKeyElement = config.get("appKey");
            String appKey = appKeyElement == null ? null : appKeyElement.getAsString();

            // One check covers both values, so the message doesn't say which one is missing; an
            // empty string counts as missing.
            if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Mintegral appId or appKey is empty", null);
                return;
            }

            MintegralSDK.init(_deps.contextReference.getAppContext(), appId, appKey);
            listener.onInitialized();
        } catch (Exception e) {
            // This also catches getAsString failures, such as a field holding JSON null, which are
            // reported as init errors rather than configuration errors.
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
