/*
 * Supplies the real-time-bidding half of the Mintegral plugin. A factory builds an instance from
 * the shared plugin dependencies, and getConfig returns a config copied from
 * MintegralPlugin.pluginConfig. getToken builds a small JSON token holding the buyer id from the
 * Mintegral bidding SDK and a fixed SDK version label, and wraps it in a future tied to the
 * dependencies' handler.
 */
package by.pellevan.med.plugins.mintegral;

import android.content.Context;

import androidx.annotation.NonNull;

import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RtbPlugin;
import by.pellevan.med.plugins.RtbPluginConfig;
import by.pellevan.med.plugins.RtbToken;

import com.google.gson.JsonObject;
import com.mintegral.msdk.mtgbid.out.BidManager;

class MintegralRtb implements RtbPlugin {
    static final RtbPlugin.Factory factory = new RtbPlugin.Factory() {
        @Override
        public RtbPlugin create(PluginDeps deps) {
            return new MintegralRtb(deps);
        }
    };

    private final RtbPluginConfig _config = new RtbPluginConfig.Builder(MintegralPlugin.pluginConfig).build();
    private final PluginDeps _deps;

    private MintegralRtb(PluginDeps deps) {
        _deps = deps;
    }

    @Override
    public RtbPluginConfig getConfig() {
        return _config;
    }

    @Override
    public Future<RtbToken> getToken() {
        // A new token, and so a fresh buyer id lookup, is made on each call. It is built here on
        // the calling thread before the future is created.
        return Futures.result(new MintegralToken(_deps), _deps.handler);
    }

    private static class MintegralToken implements RtbToken {
        private final JsonObject _token = new JsonObject();

        MintegralToken(PluginDeps deps) {
            // The application context is used, not an activity, so the token can be built even
            // when no activity is available.
            Context context = deps.contextReference.getAppContext();

            _token.addProperty("mintegralBuyerId", BidManager.getBuyerUid(context));
            _token.addProperty("mintegralSDKVersion", "MAL_15.3.11");
        }

        @NonNull
        @Override
        public JsonObject getJsonToken() {
            return _token;
        }
    }
}
