/*
 * Settings for an init plugin: the shared PluginConfig, whether it needs the app to be started,
 * and whether it needs server configuration. Values are fixed at build time through Builder and
 * exposed only through getters.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginConfig;

public final class InitPluginConfig {
    private final PluginConfig _shared;
    private boolean _needsAppStarted;
    private boolean _needsConfiguration;

    private InitPluginConfig(Builder builder) {
        _shared = builder._shared;
        _needsAppStarted = builder._needsAppStarted;
        _needsConfiguration = builder._needsConfiguration;
    }

    public boolean needsAppStarted() {
        return _needsAppStarted;
    }

    public boolean needsConfiguration() {
        return _needsConfiguration;
    }

    public PluginConfig getShared() {
        return _shared;
    }

    public static class Builder {
        boolean _needsAppStarted = false;
        /**
         * Defaults to true, so InitAdapter logs a configuration error for a missing config unless
         * the plugin opts out with needsConfiguration(false).
         */
        boolean _needsConfiguration = true;
        final PluginConfig _shared;

        public Builder(PluginConfig shared) {
            _shared = shared;
        }

        public InitPluginConfig build() {
            return new InitPluginConfig(this);
        }

        public Builder needsAppStarted(boolean b) {
            _needsAppStarted = b;
            return this;
        }

        public Builder needsConfiguration(boolean b) {
            _needsConfiguration = b;
            return this;
        }
    }
}
