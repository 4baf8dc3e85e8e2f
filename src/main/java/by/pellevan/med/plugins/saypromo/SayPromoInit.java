/*
 * Reads the SayPromo app id from the init config JSON and stores it in SayPromoPlugin for later
 * fetches. It then reports success, or a configuration or init error, to the listener.
 */
package by.pellevan.med.plugins.saypromo;

import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class SayPromoInit implements InitPlugin {
    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new SayPromoInit();
        }
    };

    private final InitPluginConfig _config = new InitPluginConfig.Builder(SayPromoPlugin.pluginConfig).build();

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject config, InitPlugin.Listener listener) {
        try {
            // A missing appId key gives a null element and so a null id, which is reported as a
            // configuration error. A value that can't be read as a string throws, and any
            // exception becomes an init error with the exception attached.
            JsonElement element = config.get("appId");
            String appId = element == null ? null : element.getAsString();
            if (appId == null) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "SayPromo app id is null", null);
            } else {
                SayPromoPlugin.setAppId(appId);
                listener.onInitialized();
            }
        } catch (Exception ex) {
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", ex);
        }
    }
}
