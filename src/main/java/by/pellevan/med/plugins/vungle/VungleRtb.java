/*
 * Supplies the Vungle bid token for real-time bidding. Each getToken call starts a new thread that
 * reads the token from the SDK, then resolves or rejects a promise built on the shared handler.
 * The caller gets the future back at once.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbToken;

import com.vungle.warren.Vungle;

final class VungleRtb implements RtbPlugin {
    static final Factory factory = new Factory() {
        @Override public RtbPlugin create(PluginDeps deps) {
            return new VungleRtb(deps);
        }
    };

    private final RtbPluginConfig _config;
    private final PluginDeps _deps;

    private VungleRtb(PluginDeps deps) {
        // The RTB config comes from the shared VunglePlugin config with no overrides.
        _config = new RtbPluginConfig.Builder(VunglePlugin.pluginConfig)
                .build();
        _deps = deps;
    }

    @Override public RtbPluginConfig getConfig() {
        return _config;
    }

    @Override public Future<RtbToken> getToken() {
        final HandlerPromise<RtbToken> promise = new HandlerPromise<RtbToken>(_deps.handler);

        // The SDK call runs off the calling thread, so getToken never blocks on it.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The SDK's token string is wrapped as a single token under the key
                    // vungleBidToken.
                    promise.resolve(new RtbToken.Single("vungleBidToken", Vungle.getAvailableBidTokens(10)));
                } catch (Exception e) {
                    _deps.log.logException(PluginNetwork.Vungle, e, "VungleRtb.getToken");
                    try {
                        promise.reject(e);
                    } catch (Exception wtf) {
                        _deps.log.logException(PluginNetwork.Vungle, wtf, "VungleRtb.getToken.reject");
                    }
                }
            }
        }).start();

        return promise.getFuture();
    }
}
