/*
 * Tracks whether a network connection is up and tells listeners about changes. init builds a
 * receiver that reads the connectivity service and registers it for connectivity broadcasts. Each
 * change the receiver detects is posted to the handler, where a snapshot of the listeners is
 * notified. A connect also runs and clears the runnables queued by runWhenConnected. Until init
 * assigns the receiver, isConnected answers false; if registration fails, the receiver is forced
 * online and the error is logged.
 */
package by.pellevan.med.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import by.pellevan.med.annotation.ThreadSafe;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.PluginConnectivity;

import java.util.ArrayList;

public final class Connectivity implements PluginConnectivity {

    private final ArrayList<Listener> _listeners = new ArrayList<>();
    private final ServerLog _serverLog;
    private final MedHandler _handler;
    /**
     * Volatile so isConnected on any thread sees the receiver assigned in init; before that a
     * NotConnected answers false.
     */
    private volatile IsConnected _connectivity = new NotConnected();
    /**
     * Work waiting for the next connect; handleConnected swaps in a fresh list before running the
     * old one.
     */
    private ArrayList<Runnable> _connectedRunnables = new ArrayList<>();

    public Connectivity(MedHandler handler, ServerLog serverLog) {
        _serverLog = serverLog;
        _handler = handler;
    }

    /**
     * Until this runs, isConnected is false and no listener hears anything; the receiver's
     * constructor reads the current state without notifying.
     */
    public void init(Context context) {
        final NetworkStateReceiver connectivity = new NetworkStateReceiver(context, new Listener() {

            @Override
            public void onConnected() {
                // Changes seen by the receiver are handled on the handler's thread rather than
                // inside onReceive.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleConnected();
                    }
                });
            }

            @Override
            public void onDisconnected() {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleDisconnected();
                    }
                });
            }
        });
        // Records whether forceOnline already reported a connect, which posts handleConnected. For
        // example, if registration throws while offline, notified becomes true and the finally
        // block skips a second, direct call; if already online, forceOnline does nothing and the
        // finally block calls handleConnected itself.
        boolean notified = false;
        try {
            context.registerReceiver(connectivity, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } catch (Exception e) {
            notified = !connectivity.isConnected();
            connectivity.forceOnline();
            _serverLog.logException(e, "Connectivity.<init>");
        } finally {
            // Set in finally so isConnected follows the receiver even when registration failed.
            _connectivity = connectivity;
            if (isConnected() && !notified) {
                handleConnected();
            }
        }
    }

    /**
     * Listeners are copied under the lock so they may add or remove listeners during callbacks,
     * and the runnable list is detached first so anything queued meanwhile waits for the next
     * connect. Listeners run before runnables, and each exception is logged without stopping the
     * rest.
     */
    private void handleConnected() {
        ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<>(_listeners);
        }
        ArrayList<Runnable> runnables = null;
        if (!_connectedRunnables.isEmpty()) {
            runnables = _connectedRunnables;
            _connectedRunnables = new ArrayList<Runnable>();
        }
        for (Listener listener : listeners) {
            try {
                listener.onConnected();
            } catch (Exception e) {
                _serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
        if (runnables != null) {
            for (Runnable runnable : runnables) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    _serverLog.logException(e, runnable.getClass().getSimpleName());
                }
            }
        }
    }

    /**
     * Only listeners are told; queued runnables stay queued for the next connect.
     */
    private void handleDisconnected() {
        ArrayList<Listener> listeners;
        synchronized (_listeners) {
            listeners = new ArrayList<>(_listeners);
        }
        for (Listener listener : listeners) {
            try {
                listener.onDisconnected();
            } catch (Exception e) {
                _serverLog.logException(e, listener.getClass().getSimpleName());
            }
        }
    }

    @ThreadSafe
    @Override
    public boolean isConnected() {
        return _connectivity.isConnected();
    }

    @ThreadSafe
    @Override
    public void addListener(Listener listener) {
        synchronized (_listeners) {
            // Duplicates by equals are ignored, so a listener is notified once per change.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    @ThreadSafe
    @Override
    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    /**
     * When online the runnable runs at once on the calling thread; otherwise it is queued once, by
     * equals, until the next connect.
     */
    public void runWhenConnected(Runnable runnable) {
        if (isConnected()) {
            runnable.run();
        } else {
            if (!_connectedRunnables.contains(runnable)) {
                _connectedRunnables.add(runnable);
            }
        }
    }

    /**
     * Drops a runnable still waiting for a connect; one that has already run is unaffected.
     */
    public void forget(Runnable runnable) {
        _connectedRunnables.remove(runnable);
    }

    private interface IsConnected {
        boolean isConnected();
    }

    private static class NotConnected implements IsConnected {

        @Override
        public boolean isConnected() {
            return false;
        }
    }

    private static class NetworkStateReceiver extends BroadcastReceiver implements IsConnected {

        private volatile boolean _isConnected;
        private final ConnectivityManager _manager;
        private final Listener _listener;

        public NetworkStateReceiver(Context context, Listener listener) {
            _manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            _listener = listener;
            checkState();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Listeners hear only of real changes, as reported by checkState; broadcasts without
            // extras are ignored.
            if (intent != null && intent.getExtras() != null && checkState()) {
                notifyState();
            }
        }

        /**
         * Returns whether the flag changed, for example false to true once a network appears. In
         * always-online test mode it sets true and always reports a change, so each broadcast with
         * extras reports a connect.
         */
        private boolean checkState() {
            if (Mode.testAlwaysOnline()) {
                _isConnected = true;
                return true;
            } else {
                boolean wasConnected = _isConnected;
                NetworkInfo activeNetworkInfo = _manager.getActiveNetworkInfo();

                _isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();

                return wasConnected != _isConnected;
            }
        }

        private void notifyState() {
            if (_listener == null) {
                return;
            }
            if (_isConnected) {
                _listener.onConnected();
            } else {
                _listener.onDisconnected();
            }
        }

        @Override
        public boolean isConnected() {
            return this._isConnected;
        }

        /**
         * Notifies only on a false to true change, so calling it while already online has no
         * effect.
         */
        private void forceOnline() {
            if (!_isConnected) {
                _isConnected = true;
                notifyState();
            }
        }
    }
}
