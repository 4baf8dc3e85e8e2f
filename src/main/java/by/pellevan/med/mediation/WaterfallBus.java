/*
 * Fans out waterfall, line-item, show and client RTB events to registered listeners grouped by
 * integer priority. Each public emit method wraps one listener call in an Emitter and posts it to
 * the MedHandler, so delivery happens later through the handler rather than inside the caller's
 * stack. doEmit walks the priority groups in ascending key order and works on copies of the map
 * and sets, so listeners may add or remove themselves while an event is being delivered. A
 * listener removed mid-delivery is recorded in _removedListeners so the rest of that delivery
 * skips it. An exception thrown by one listener is logged to the server log and does not stop the
 * others.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.async.MedHandler;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.ClientRtbPlacement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

public class WaterfallBus implements ClientRtbListener {

    /**
     * Priority keys for addListener; the TreeMap iterates keys in ascending order, so CALLBACK (0)
     * listeners hear an event before CLEANUP (1) and FINALIZE (2) ones.
     */
    public static final int PRIORITY_CALLBACK   =  0;
    public static final int PRIORITY_CLEANUP    =  1;
    public static final int PRIORITY_FINALIZE   =  2;

    /**
     * Base listener whose methods all do nothing, so a subclass overrides only the events it cares
     * about.
     */
    public static class Listener {
        public void onItemExpired(LineItem lineItem) {}
        public void onItemAttempt(LineItem lineItem) {}
        public void onItemError(LineItem lineItem, int errorCode, String errorMessage) {}
        public void onItemNoFill(LineItem lineItem) {}
        public void onItemReady(LineItem lineItem) {}
        public void onItemConsumed(LineItem lineItem) {}
        public void onShowRequested(LineItem lineItem) {}
        public void onShowStarted(LineItem lineItem) {}
        public void onRewarded(LineItem lineItem) {}
        public void onClick(LineItem lineItem) {}
        public void onDismissed(LineItem lineItem) {}
        public void onShowFailed(LineItem lineItem, int errorCode, String errorMessage) {}
        public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {}
        public void onRtbAttempt(ClientRtbPlacement placement) {}
        public void onRtbError(ClientRtbPlacement placement, int errorCode, String errorMessage) {}
        public void onRtbReady(ClientRtbPlacement placement, int cpm) {}
        public void onRtbNoFill(ClientRtbPlacement placement) {}
        public void onRtbExpired(ClientRtbPlacement placement) {}
    }

    /**
     * Priority to listener set; addListener refuses a listener that is already in any set, so each
     * listener sits under at most one priority.
     */
    private final TreeMap<Integer, HashSet<Listener>> _listeners = new TreeMap<>();
    /**
     * True only while doEmit is running; removeListener uses it to decide whether the removal must
     * also be remembered for the delivery in progress.
     */
    private boolean _emitting = false;
    /**
     * Listeners removed during the current delivery; needed because doEmit iterates copies that
     * still hold them. Cleared at the end of each delivery.
     */
    private final HashSet<Listener> _removedListeners = new HashSet<>();

    private final MedHandler _handler;
    private final ServerLog _serverLog;

    /**
     * One event bound to its arguments, applied to each listener in turn.
     */
    private interface Emitter {
        void emit(Listener listener);
    }

    public WaterfallBus(MedHandler handler, ServerLog serverLog) {
        _handler = handler;
        _serverLog = serverLog;
    }

    /**
     * Defers delivery by posting to the handler; the caller returns before any listener runs.
     */
    private void emit(final Emitter emitter) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                doEmit(emitter);
            }
        });
    }

    /**
     * Delivers one event to every registered listener, lowest priority key first; order within one
     * priority is the HashSet's iteration order.
     */
    private void doEmit(Emitter emitter) {
        _emitting = true;

        // Iterating a snapshot of the entries avoids a ConcurrentModificationException if a
        // listener adds a new priority group during delivery.
        for (Map.Entry<Integer, HashSet<Listener>> entry : new ArrayList<>(_listeners.entrySet())) {
            // A copy of the set, so a listener removing itself or another does not break this
            // loop.
            for (Listener l : new HashSet<>(entry.getValue())) {
                // The copy still contains listeners that removeListener took out earlier in this
                // same delivery; they must not receive the event.
                if (_removedListeners.contains(l)) continue;
                try {
                    emitter.emit(l);
                } catch (Exception e) {
                    // The failure is logged with the listener's class name and the loop moves on
                    // to the next listener.
                    _serverLog.logException(e, l.getClass().getSimpleName());
                }
            }
        }

        _emitting = false;

        // Removals only matter for the delivery that was running, so the record is emptied once it
        // finishes.
        _removedListeners.clear();
    }

    /**
     * Each emit method below follows this same shape: it captures its arguments and queues a call
     * to the matching Listener method for all listeners.
     */
    public void emitWaterfallFailed(final String waterfallId, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onWaterfallFailed(waterfallId, errorCode, errorMessage);
            }
        });
    }

    public void emitItemAttempt(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemAttempt(lineItem);
            }
        });
    }

    public void emitItemError(final LineItem lineItem, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemError(lineItem, errorCode, errorMessage);
            }
        });
    }

    public void emitItemNoFill(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemNoFill(lineItem);
            }
        });
    }

    public void emitItemReady(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemReady(lineItem);
            }
        });
    }

    public void emitItemExpired(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemExpired(lineItem);
            }
        });
    }

    public void emitItemConsumed(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onItemConsumed(lineItem);
            }
        });
    }

    public void emitShowRequested(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowRequested(lineItem);
            }
        });
    }

    public void emitShowStarted(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowStarted(lineItem);
            }
        });
    }

    public void emitRewarded(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRewarded(lineItem);
            }
        });
    }

    public void emitClick(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onClick(lineItem);
            }
        });
    }

    public void emitDismissed(final LineItem lineItem) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onDismissed(lineItem);
            }
        });
    }

    public void emitShowFailed(final LineItem lineItem, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onShowFailed(lineItem, errorCode, errorMessage);
            }
        });
    }

    /**
     * The RTB emit methods implement ClientRtbListener, so client RTB placements report to this
     * bus and their events reach the same listeners.
     */
    @Override
    public void emitRtbAttempt(final ClientRtbPlacement placement) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRtbAttempt(placement);
            }
        });
    }

    @Override
    public void emitRtbError(final ClientRtbPlacement placement, final int errorCode, final String errorMessage) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRtbError(placement, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void emitRtbReady(final ClientRtbPlacement placement, final int cpm) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRtbReady(placement, cpm);
            }
        });
    }

    @Override
    public void emitRtbNoFill(final ClientRtbPlacement placement) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRtbNoFill(placement);
            }
        });
    }

    @Override
    public void emitRtbExpired(final ClientRtbPlacement placement) {
        emit(new Emitter() {
            @Override
            public void emit(Listener listener) {
                listener.onRtbExpired(placement);
            }
        });
    }

    /**
     * Registers a listener under a priority. If it is already registered anywhere, nothing
     * changes: for example addListener(1, L) followed by addListener(2, L) leaves L at priority 1
     * and logs an error, while repeating addListener(1, L) is silently ignored.
     */
    public void addListener(int priority, Listener listener) {
        for (Map.Entry<Integer, HashSet<Listener>> entry : _listeners.entrySet()) {
            if (!entry.getValue().contains(listener)) continue;

            if (priority != entry.getKey()) {
                ConsoleLog.log(LogLevel.Error, "Your are trying to reinstall bus listener with different priority. Rejecting it.");
            }

            return;
        }

        // Priority groups are created on first use and are never removed, even when they become
        // empty.
        HashSet<Listener> set = _listeners.get(priority);
        if (set == null) {
            set = new HashSet<>();
            _listeners.put(priority, set);
        }
        set.add(listener);
    }

    /**
     * Removes the listener from every priority group it is in; removing an unregistered listener
     * has no effect on the map.
     */
    public void removeListener(Listener listener) {
        for (Map.Entry<Integer, HashSet<Listener>> entry : _listeners.entrySet()) {
            entry.getValue().remove(listener);
        }

        // During a delivery the snapshot sets still hold the listener, so it is also recorded here
        // to make doEmit skip it for the rest of that event.
        if (_emitting) {
            _removedListeners.add(listener);
        }
    }
}
