package by.pellevan.med.plugins;

import by.pellevan.med.async.Future;

public interface RtbPlugin {
    interface Factory {
        RtbPlugin create(PluginDeps plugin);
    }

    Factory NONE = new Factory() {
        @Override
        public RtbPlugin create(PluginDeps plugin) {
            return null;
        }
    };

    public abstract RtbPluginConfig getConfig();

    public abstract Future<RtbToken> getToken();
}
