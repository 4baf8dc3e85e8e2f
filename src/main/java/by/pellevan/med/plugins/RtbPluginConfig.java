/*
 * Immutable per-plugin RTB settings, made through Builder: the shared network config and whether
 * token requests must wait for the network's init to finish.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginConfig;

public class RtbPluginConfig {

    private final PluginConfig _sharedConfig;
    private final boolean _needWaitInitialized;

    private RtbPluginConfig(Builder builder) {
        _sharedConfig = builder._sharedConfig;
        _needWaitInitialized = builder._needWaitInitialized;
    }

    public PluginConfig getSharedConfig() {
        return _sharedConfig;
    }

    public boolean needWaitInitialized() {
        return _needWaitInitialized;
    }

    public static class Builder {
        private final PluginConfig _sharedConfig;

        /**
         * Defaults to true, so RtbAdapter.getToken waits for init unless a plugin turns this off
         * explicitly.
         */
        private boolean _needWaitInitialized = true;

        public Builder(PluginConfig sharedConfig) {
            _sharedConfig = sharedConfig;
        }

        public Builder needWaitInitialized(boolean needWaitInitialized) {
            _needWaitInitialized = needWaitInitialized;
            return this;
        }

        public RtbPluginConfig build() {
            return new RtbPluginConfig(this);
        }
    }
}
