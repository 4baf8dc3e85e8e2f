/*
 * Orders the startup of the network init adapters and lets callers wait for one network's result.
 * init() queues adapters that need neither app start nor server configuration. onConfigUpdated()
 * and start() queue more adapters once their configuration exists, and, for adapters that need it,
 * once the app has started. Queued adapters start one per handler post, each reporting through a
 * shared listener that records its state and notifies that network's waiters. Once start and a
 * config update have both happened and no adapter is still initing, InitAdapter.finish() is
 * called.
 */
package by.pellevan.med.common;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.plugins.InitAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class InitManager {
    public enum PluginState {
        Idle, Initing, Error, Initialized
    }

    /**
     * Filled by init(); the enqueue methods loop over it, so init() must run before
     * onConfigUpdated() or start() can queue anything.
     */
    private ArrayList<InitAdapter> _adapters;
    private final ArrayList<InitAdapter> _queue = new ArrayList<>();
    /**
     * Index of the next queue entry to start; the queue only grows, so each adapter starts once,
     * and adapters added later are picked up by the next continueInit.
     */
    private int _nextAdapter = 0;
    private boolean _started = false;
    private boolean _configUpdated = false;

    private final HashMap<PluginNetwork, PluginState> _adapterStates = new HashMap<>();
    private final HashMap<PluginNetwork, ArrayList<InitCallable>> _waiters = new HashMap<>();
    public interface InitCallable {
        void call(boolean success);
    }

    private final InitAdapter.Listener _adapterListener = new InitAdapter.Listener() {
        @Override
        public void onInitialized(InitAdapter plugin) {
            // Repeated success reports are ignored, so waiters and the finish check do not run a
            // second time.
            if (getPluginState(plugin.getPluginNetwork()) == PluginState.Initialized) {
                return;
            }
            setState(plugin, PluginState.Initialized);
            pluginInitFinished(plugin, true);
        }

        @Override
        public void onError(InitAdapter plugin) {
            if (getPluginState(plugin.getPluginNetwork()) == PluginState.Error) {
                return;
            }
            setState(plugin, PluginState.Error);
            pluginInitFinished(plugin, false);
        }
    };

    private final HashSet<PluginNetwork> _configQueryInProgress = new HashSet<>();
    private final HashSet<PluginNetwork> _configQueryFinished = new HashSet<>();
    private final Registry _reg;

    InitManager(Registry reg) {
        _reg = reg;
    }

    public void init() {
        _adapters = InitAdapter.getList(_reg);
        enqueueStaticAdapters();
        continueInit();
    }

    public void onConfigUpdated() {
        _configUpdated = true;
        enqueueAdapters();
        continueInit();
    }

    public void start() {
        if (_started) {
            return;
        }
        _started = true;
        if (_configUpdated) {
            enqueueAdapters();
            continueInit();
        }
    }

    public void runWhenInitFinished(PluginNetwork network, InitCallable listener) {
        InitManager.PluginState state = getPluginState(network);
        // A wait on an idle network with no init config is logged as a warning, since such a
        // network is not queued until its configuration arrives.
        if (state == InitManager.PluginState.Idle && !_reg.config.hasInitConfig(network)) {
            String msg = String.format("InitManager.runWhenInitFinished(%s) is called with PluginState %s", network.toString(), state.toString());
            ConsoleLog.log(LogLevel.Warning, msg);
        }
        // Settled states answer at once; Idle and Initing store the listener, once per instance,
        // for pluginInitFinished to call.
        if (state == InitManager.PluginState.Initialized) {
            listener.call(true);
        } else if (state == InitManager.PluginState.Error) {
            listener.call(false);
        } else {
            ArrayList<InitCallable> list = _waiters.get(network);
            if (list == null) {
                list = new ArrayList<>();
                _waiters.put(network, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void forget(PluginNetwork network, InitCallable listener) {
        ArrayList<InitCallable> list = _waiters.get(network);
        if (list != null) {
            list.remove(listener);
        }
    }

    // Initializes queued adapters one per handler post
    private void continueInit() {
        if (_nextAdapter < _queue.size()) {
            final InitAdapter adapter = _queue.get(_nextAdapter);
            _nextAdapter++;
            _reg.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Each post starts one adapter and then posts the next, so adapters start in
                    // queue order, one handler message each; their results arrive later through
                    // _adapterListener.
                    adapter.init(_adapterListener);
                    continueInit();
                }
            });
        }
    }

    private void pluginInitFinished(InitAdapter plugin, boolean success) {
        ArrayList<InitCallable> list = _waiters.get(plugin.getPluginNetwork());
        // The waiter list is removed before the calls, so each listener runs once per result; a
        // listener that throws is logged to the server log and the rest still run.
        _waiters.remove(plugin.getPluginNetwork());
        if (list != null && !list.isEmpty()) {
            for (InitCallable listener : list) {
                try {
                    listener.call(success);
                } catch (Exception e) {
                    _reg.serverLog.logException(e, listener.getClass().getSimpleName());
                }
            }
        }
        if (_started && _configUpdated && hasNoWaitingPlugins()) {
            InitAdapter.finish();
        }
    }

    private boolean hasNoWaitingPlugins() {
        for (Map.Entry<PluginNetwork, PluginState> entry : _adapterStates.entrySet()) {
            if (entry.getValue() == PluginState.Initing) {
                return false;
            }
        }
        return true;
    }

    private void enqueueStaticAdapters() {
        for (InitAdapter adapter : _adapters) {
            // At init() time _started is false, so adapters that need the app started are held
            // back along with those that need configuration.
            if (!needsWaitStart(adapter) && !adapter.needsConfiguration()) {
                enqueueAdapter(adapter);
            }
        }
    }

    private void enqueueAdapters() {
        for (InitAdapter adapter : _adapters) {
            if (!needsWaitStart(adapter)) {
                // An adapter still lacking its configuration is skipped and checked again on the
                // next config update or start.
                if (hasConfiguration(adapter)) {
                    enqueueAdapter(adapter);
                }
            }
        }
        // Once the app has started and a config update has arrived, every enqueue pass calls
        // rtbManager.start() again.
        if (_started && _configUpdated) {
            _reg.rtbManager.start();
        }
    }

    private void enqueueAdapter(InitAdapter adapter) {
        if (!_queue.contains(adapter)) {
            // The state becomes Initing when the adapter is queued, not when it starts, so
            // hasNoWaitingPlugins also counts adapters still waiting in the queue.
            setState(adapter, PluginState.Initing);
            _queue.add(adapter);
        }
    }

    private boolean needsWaitStart(InitAdapter adapter) {
        return !_started && adapter.needsAppStarted();
    }

    private boolean hasConfiguration(InitAdapter adapter) {
        return !adapter.needsConfiguration() || _reg.config.hasInitConfig(adapter.getPluginNetwork());
    }

    private void setState(InitAdapter adapter, PluginState state) {
        _adapterStates.put(adapter.getPluginNetwork(), state);
    }

    public PluginState getPluginState(PluginNetwork network) {
        // Networks that were never queued have no entry and read as Idle.
        PluginState state = _adapterStates.get(network);
        return state == null ? PluginState.Idle : state;
    }

    public void queryNewConfig(final PluginNetwork network) {
        // A query is sent only when the network has no init config, no query in flight and no
        // earlier answer from the server.
        if (!_reg.config.hasInitConfig(network) && !_configQueryInProgress.contains(network) && !_configQueryFinished.contains(network)) {
            _configQueryInProgress.add(network);
            _reg.server.fetchServerConfigs().then(new Mapping<ServerFacade.FetchResult, Void>() {
                @Override
                public Result<Void> map(ServerFacade.FetchResult input) {
                    _configQueryInProgress.remove(network);
                    // Only a Server result marks the network as finished; any other result, or a
                    // failure in recover, just clears the in-flight flag so a later call can query
                    // again.
                    if (input == ServerFacade.FetchResult.Server) {
                        _configQueryFinished.add(network);
                    }
                    return result();
                }

                @Override
                public Result<Void> recover(Exception e) {
                    _configQueryInProgress.remove(network);
                    return result();
                }
            });
        }
    }

    public boolean shouldQueryNewConfig(PluginNetwork network) {
        // True until the network's config exists or a server answer has been recorded, whether or
        // not a query is in flight.
        return !_reg.config.hasInitConfig(network) && !_configQueryFinished.contains(network);
    }
}
