/*
 * Starts the Unity SDK from a JSON config. init reads "appId" from the data, checks it and the
 * current activity, then calls UnityPlugin.init. Each failure, including any exception, goes to
 * listener.onError and returns at once, so onInitialized runs only after UnityPlugin.init returns
 * normally. getConfig hands back the config built once in the constructor from
 * UnityPlugin.pluginConfig.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;

import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

@SuppressWarnings("unused")
final class UnityInit implements InitPlugin {

    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(final PluginDeps deps) {
            return new UnityInit(deps);
        }
    };

    private final PluginDeps _deps;

    private final InitPluginConfig _config;

    private UnityInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(UnityPlugin.pluginConfig).build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    @RunAsync
    public void init(final JsonObject data, final Listener listener) {

        try {
            final JsonElement appIdElement = data.get("appId");
            // A missing key gives null. A value Gson can't read as a string throws, and the catch
            // below reports that as an init error.
            final String appId = appIdElement == null ? null : appIdElement.getAsString();
            if (appId == null || appId.isEmpty()) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "appId can't be empty", null);
                return;
            }

            final Activity activity = _deps.contextReference.getActivity();
            if (activity == null) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Activity can't be null", null);
                return;
            }
            UnityPlugin.init(activity, appId, _deps);
        } catch (Exception e) {
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "Exception during initialization", e);
            return;
        }
        // Reached only when no check failed and nothing threw.
        listener.onInitialized();
    }
}
