/*
 * Supplies the Facebook bidder token for real-time bidding. getToken caches one future; the first
 * call starts a background thread that asks the SDK for the token once a second until it gets a
 * non-empty value, then resolves a promise bound to the plugin handler. If the future fails, the
 * recovery step clears the cache so a later getToken call starts a fresh poll.
 */
package by.pellevan.med.plugins.facebook;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbToken;

import com.facebook.ads.BidderTokenProvider;

public class FacebookRtb implements RtbPlugin {
    static final RtbPlugin.Factory factory = new RtbPlugin.Factory() {
        @Override
        public RtbPlugin create(PluginDeps deps) {
            return new FacebookRtb(deps);
        }
    };

    private static final String TOKEN_KEY = "facebookBidderToken";

    private final RtbPluginConfig _config = new RtbPluginConfig.Builder(FacebookPlugin.pluginConfig)
        .build();

    private final PluginDeps _deps;

    /**
     * Shared by getToken, which fills it, and the recovery step, which resets it to null after a
     * failure.
     */
    private Future<RtbToken> _tokenFuture = null;

    private FacebookRtb(PluginDeps deps) {
        _deps = deps;
    }

    @Override
    public RtbPluginConfig getConfig() {
        return _config;
    }

    @Override
    public Future<RtbToken> getToken() {
        if(_tokenFuture == null) _tokenFuture = newTokenFuture();
        return _tokenFuture;
    }

    private Future<RtbToken> newTokenFuture() {
        final HandlerPromise<RtbToken> promise = new HandlerPromise<>(_deps.handler);

        // Polls the SDK until a non-empty bidder token is available
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token;
                    // The loop has no attempt limit; it ends only on a non-empty token or an
                    // exception, such as an interrupt during sleep.
                    while(true) {
                        token = BidderTokenProvider.getBidderToken(_deps.contextReference.getAppContext());
                        if(token != null && !token.isEmpty()) break;
                        Thread.sleep(1000);
                    }
                    promise.resolve(new RtbToken.Single(TOKEN_KEY, token));
                } catch (Exception e) {
                    try {
                        promise.reject(e);
                    } catch (Exception wtf) {
                        _deps.log.logException(PluginNetwork.Facebook, e, "FacebookRtb.newTokenFuture");
                        _deps.log.logException(PluginNetwork.Facebook, wtf, "FacebookRtb.newTokenFuture.reject");
                    }
                }
            }
        }, "SayMed-FbBidderTokenResolver");
        thread.start();

        Future<RtbToken> future = promise.getFuture();
        // The recovery only resets the cache; it handles no error itself and defers to
        // fallThrough.
        return future.recover(new Recovering<Exception, RtbToken>(Exception.class) {
            @Override
            public Result<RtbToken> recover(Exception e) {
                _tokenFuture = null;
                return fallThrough();
            }
        });
    }
}
