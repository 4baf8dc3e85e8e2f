/*
 * Contract for an init plugin: it exposes its configuration and initializes from a JSON config,
 * reporting success or failure through its Listener. Factory creates one from shared dependencies,
 * and NONE returns null.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public interface InitPlugin {
    InitPluginConfig getConfig();

    void init(JsonObject config, Listener listener);

    interface Listener {
        void onInitialized();
        void onError(int code, String message, @Nullable Throwable throwable);
    }

    interface Factory {
        InitPlugin create(PluginDeps deps);
    }

    Factory NONE = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return null;
        }
    };
}
