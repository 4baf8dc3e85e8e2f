/*
 * A one-shot timer that measures its delay in elapsed real time and then runs the subclass's
 * invokeActions, posting its timeout on the handler from the plugin deps. start() records the
 * start time, registers for activity lifecycle events and posts the timeout; cancel() undoes all
 * three and sets the start time to 0. Both firing paths, the posted timeout and onResume, check
 * that time. On resume the remaining delay is worked out again from elapsed real time, so a delay
 * that ran out while paused fires at once.
 */
package by.pellevan.med.common;

import android.app.Activity;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;

import java.util.LinkedList;

public abstract class AbstractRealTimer<Callback>  implements PluginActLifecycle.Listener {
    protected final LinkedList<Callback> _callbacks = new LinkedList<>();
    private final PluginDeps _deps;
    private final long _delay;
    /**
     * 0 means not running, and onTimeout and onResume do nothing while it is 0.
     */
    private long _startedAt = 0;

    protected AbstractRealTimer(PluginDeps pluginDeps, long delay, @Nullable Callback callback) {
        if (callback != null) {
            _callbacks.add(callback);
        }
        _deps = pluginDeps;
        _delay = delay;
    }

    protected AbstractRealTimer(Registry registry, long delay, @Nullable Callback callback) {
        this(registry.pluginDeps, delay, callback);
    }

    /**
     * Adds the callback at the front so it comes before those already held; a callback that is
     * already present is left where it is.
     */
    public synchronized void prependCallback(Callback callback) {
        if (!_callbacks.contains(callback)) {
            _callbacks.addFirst(callback);
        }
    }

    public synchronized void removeCallback(Callback callback) {
        _callbacks.remove(callback);
    }

    public synchronized void start() {
        // Removing any pending timeout first means calling start twice restarts the delay instead
        // of firing twice.
        _deps.handler.removeCallbacks(_timeout);
        _startedAt = SystemClock.elapsedRealtime();
        _deps.lifecycle.addListener(this);
        _deps.handler.postDelayed(_timeout, _delay);
    }

    public synchronized void cancel() {
        _deps.handler.removeCallbacks(_timeout);
        _deps.lifecycle.removeListener(this);
        _startedAt = 0;
    }

    private final Runnable _timeout = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    private synchronized void onTimeout() {
        if (_startedAt > 0) {
            // Cancelling before invokeActions leaves the timer idle, so an action may call start()
            // again without that being undone.
            cancel();
            invokeActions();
        }
    }

    @Override
    public void onPause(Activity activity) {
    }

    // Time spent in background counts toward the delay; fire at once if it has already passed
    @Override
    public synchronized void onResume(Activity activity) {
        if (_startedAt > 0) {
            long now = SystemClock.elapsedRealtime();
            if (now - _startedAt >= _delay) {
                cancel();
                invokeActions();
            } else {
                _deps.handler.removeCallbacks(_timeout);
                // Example: delay 5000, started at 10000, resumed at 12000; 10000 - 12000 + 5000 =
                // 3000 ms remain.
                _deps.handler.postDelayed(_timeout, _startedAt - now + _delay);
            }
        }
    }

    abstract protected void invokeActions();
}
