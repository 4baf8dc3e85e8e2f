/*
 * Tracks whether the activity is in the foreground and passes pause and resume events to
 * registered listeners, along with the current activity from the context reference. Listeners are
 * copied under a lock before being called, so one may add or remove listeners during dispatch.
 * Tasks given to runWhenForeground run at once while in the foreground. Otherwise they are queued
 * and run at the end of the next onResume, after the listeners.
 */
package by.pellevan.med.common;

import android.app.Activity;

import by.pellevan.med.plugins.PluginActLifecycle;

import java.util.ArrayList;

public final class ActLifecycle implements PluginActLifecycle {
    private final ArrayList<Listener> _listeners = new ArrayList<>();
    private final ContextReference _contextRef;

    public ActLifecycle(ContextReference ctx) {
        _contextRef = ctx;
    }

    /**
     * Starts true, so tasks run immediately until the first onPause.
     */
    private volatile boolean _isInForeground = true;
    private ArrayList<Runnable> _foregroundQueue = new ArrayList<>();

    public void onPause() {
        _isInForeground = false;
        ArrayList<Listener> list;
        synchronized (_listeners) {
            list = new ArrayList<>(_listeners);
        }
        Activity activity = _contextRef.getActivity();
        for (Listener listener : list) {
            listener.onPause(activity);
        }
    }

    public void onResume() {
        _isInForeground = true;
        ArrayList<Listener> list;
        synchronized (_listeners) {
            list = new ArrayList<>(_listeners);
        }
        Activity activity = _contextRef.getActivity();
        for (Listener listener : list) {
            listener.onResume(activity);
        }
        if (!_foregroundQueue.isEmpty()) {
            // The queue is swapped for a fresh list before running, so a task that calls forget or
            // queues work changes the new list, not the one being iterated.
            ArrayList<Runnable> queue = _foregroundQueue;
            _foregroundQueue = new ArrayList<>();
            for (Runnable op : queue) {
                op.run();
            }
        }
    }

    public void runWhenForeground(Runnable task) {
        if (_isInForeground) {
            task.run();
        } else {
            _foregroundQueue.add(task);
        }
    }

    /**
     * Removes a queued task by equality; it has no effect if the task already ran or was never
     * queued.
     */
    public void forget(Runnable task) {
        _foregroundQueue.remove(task);
    }

    @Override
    public void addListener(Listener listener) {
        synchronized (_listeners) {
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }
    }

    @Override
    public void removeListener(Listener listener) {
        synchronized (_listeners) {
            _listeners.remove(listener);
        }
    }

    @Override
    public boolean isInForeground() {
        return _isInForeground;
    }
}
