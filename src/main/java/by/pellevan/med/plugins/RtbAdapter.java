/*
 * Wraps every registered network that supplies an RTB plugin, so that bid tokens can be requested
 * from it. The adapter list is built lazily on the first getList call and cached statically.
 * getToken either asks the plugin directly or, when the plugin's config requires it, waits for
 * InitManager to report the network's init and then forwards the plugin's token future into a
 * promise bound to the registry handler.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.AlreadyFinishedException;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;

import java.util.ArrayList;

public final class RtbAdapter {

    /**
     * Built once and shared by every later caller.
     */
    private static ArrayList<RtbAdapter> _adapters;

    /**
     * Only the first call's registry is used; networks whose RTB factory is NONE create null and
     * are left out.
     */
    public static ArrayList<RtbAdapter> getList(Registry registry) {
        if (_adapters == null) {
            _adapters = new ArrayList<>();

            for (PluginReg.Record rec : PluginReg.getRecords()) {
                RtbPlugin plugin = rec.getRtbFactory().create(registry.pluginDeps);
                if (plugin != null) {
                    _adapters.add(new RtbAdapter(plugin, registry));
                }
            }
        }

        return _adapters;
    }

    private final RtbPlugin _plugin;
    private final Registry _registry;

    private RtbAdapter(RtbPlugin plugin, Registry registry) {
        _plugin = plugin;
        _registry = registry;
    }

    public Future<RtbToken> getToken() {
        // Waiting defaults to true in RtbPluginConfig.Builder, so this branch is the usual one.
        if (_plugin.getConfig().needWaitInitialized()) {
            HandlerPromise<RtbToken> promise = new HandlerPromise<>(_registry.handler);
            _registry.initManager.runWhenInitFinished(getNetwork(), createCallback(promise));
            return promise.getFuture();
        } else {
            try {
                return _plugin.getToken();
            } catch (Exception e) {
                // A synchronous exception from the plugin becomes a rejected future instead of
                // propagating to the caller.
                return Futures.reject(e, _registry.handler);
            }
        }
    }

    /**
     * Copies the plugin's token future into the promise: success resolves it, an error rejects it,
     * and an unsuccessful init rejects it with RtbPluginNotInitializedException.
     */
    private InitManager.InitCallable createCallback(final HandlerPromise<RtbToken> promise) {
        return new InitManager.InitCallable() {
            @Override
            public void call(boolean isInitFinishedSuccessful) {
                try {
                    if (isInitFinishedSuccessful) {
                        _plugin.getToken().then(new Mapping<RtbToken, Void>() {
                            @Override
                            public Result<Void> map(RtbToken result) throws Exception {
                                promise.resolve(result);
                                return result();
                            }

                            @Override
                            public Result<Void> recover(Exception e) throws Exception {
                                promise.reject(e);
                                return result();
                            }
                        });
                    } else {
                        promise.reject(new RtbPluginNotInitializedException(getNetwork()));
                    }
                } catch (Exception e) {
                    // If rejecting throws AlreadyFinishedException, the promise had already
                    // settled, so both exceptions are logged instead.
                    try {
                        promise.reject(e);
                    } catch (AlreadyFinishedException fatalError) {
                        _registry.serverLog.logException(getNetwork(), e, "RtbAdapter.getToken");
                        _registry.serverLog.logException(getNetwork(), fatalError, "RtbAdapter.getToken.reject");
                    }
                }
            }
        };
    }

    public PluginNetwork getNetwork() {
        return _plugin.getConfig().getSharedConfig().getPluginNetwork();
    }
}
