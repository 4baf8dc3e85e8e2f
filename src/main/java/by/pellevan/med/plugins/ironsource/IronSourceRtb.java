/*
 * Supplies the bidding token for IronSource items. getToken posts a task to deps.handler that
 * polls the SDK's demand-only bidding data every 100 ms until it is non-null, then resolves a
 * promise with a single-value token. The config carries only the shared plugin configuration.
 */
package by.pellevan.med.plugins.ironsource;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Promise;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbToken;

import com.ironsource.mediationsdk.IronSource;

import java.util.NoSuchElementException;

final class IronSourceRtb implements RtbPlugin {
    final static Factory factory = new Factory() {
        @Override public RtbPlugin create(PluginDeps deps) {
            return new IronSourceRtb(deps);
        }
    };
    private final RtbPluginConfig _config;
    private final PluginDeps _deps;

    private IronSourceRtb(PluginDeps deps) {
        _config = new RtbPluginConfig.Builder(IronSourcePlugin.pluginConfig)
                .build();
        _deps = deps;
    }

    @Override
    public RtbPluginConfig getConfig() {
        return _config;
    }

    @Override
    public Future<RtbToken> getToken() {
        // The promise is bound to deps.handler, the same handler the polling task runs on.
        final Promise<RtbToken> promise = new HandlerPromise<RtbToken>(_deps.handler);

        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                String biddingData = null;
                try {
                    // NoSuchElementException and NullPointerException count as absent data and are
                    // retried silently; any other exception is logged and then retried as well.
                    biddingData = IronSource.getISDemandOnlyBiddingData();
                    if (biddingData != null) {
                        promise.resolve(new RtbToken.Single("ISBiddingData", biddingData));
                    }
                } catch (NoSuchElementException e) {
                    // nothing to do
                } catch (NullPointerException e) {
                    // nothing to do
                } catch (Exception e) {
                    _deps.log.logException(PluginNetwork.IronSource, e, "IronSourceRtb.getToken");
                }

                // retry until bidding data is available
                if (biddingData == null) {
                    // Reposts this same Runnable, so each attempt resolves the one promise once
                    // data arrives.
                    _deps.handler.postDelayed(this, 100);
                }
            }
        });

        return promise.getFuture();
    }
}
