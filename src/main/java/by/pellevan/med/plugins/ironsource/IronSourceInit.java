/*
 * Initializes the IronSource library as a mediation init plugin, built through the static factory
 * with the shared plugin dependencies. init reads the app key, requires a current Activity, then
 * calls IronSourcePlugin.init and reports success. Every failure, including a thrown exception,
 * goes to the listener's onError and never escapes init.
 */
package by.pellevan.med.plugins.ironsource;

import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class IronSourceInit implements InitPlugin {
    /**
     * The constructor is private, so outside this class this factory is the only way to build an
     * instance.
     */
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new IronSourceInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private IronSourceInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(IronSourcePlugin.pluginConfig).build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, Listener listener) {
        try {
            // The app key is read from the "appId" field. A missing field gives null, but a JSON
            // null value makes getAsString throw, which ends in the catch as PLUGIN_INIT_ERROR.
            JsonElement appKeyElement = config.get("appId");
            String appKey = appKeyElement == null ? null : appKeyElement.getAsString();
            if (appKey == null || appKey.isEmpty()) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "IronSource appKey is empty", null);
                return;
            }

            // Init stops with a configuration error when the context reference holds no Activity,
            // before IronSourcePlugin.init is reached.
            if (_deps.contextReference.getActivity() == null) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Activity can't be null", null);
                return;
            }

            IronSourcePlugin.init(appKey, _deps);
            listener.onInitialized();
        } catch (Exception e) {
            // The message is empty because the cause travels in the exception.
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
