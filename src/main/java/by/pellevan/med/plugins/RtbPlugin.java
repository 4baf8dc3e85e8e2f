/*
 * Contract for a network's RTB token source; the NONE factory creates null for networks without
 * RTB support.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.async.Future;

public interface RtbPlugin {
    interface Factory {
        RtbPlugin create(PluginDeps deps);
    }

    Factory NONE = new Factory() {
        @Override
        public RtbPlugin create(PluginDeps deps) {
            return null;
        }
    };

    public abstract RtbPluginConfig getConfig();

    public abstract Future<RtbToken> getToken();
}
