/*
 * Drives one interstitial plugin instance for a single line item through fetch and show, and turns
 * plugin callbacks into waterfall bus events. fetch waits for the network's init through the init
 * manager, then calls the plugin with a proxy listener; show passes the adapter itself as the show
 * listener. Each callback logs an unexpected state, then defers its work to the med handler, where
 * a finished state suppresses later terminal events. A fetch guard or show guard, replaced at each
 * phase, reports timeouts and forced dismissals back through these same callbacks.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;

public final class InterstitialAdapter implements
        PluginFetchListener,
        InterstitialPlugin.ShowListener
{

    private final InterstitialPlugin _plugin;
    private final LineItem _lineItem;
    private final Registry _registry;
    private final WaterfallBus _bus;

    /**
     * Fetch callbacks from the plugin go through this proxy, which forwards them to this adapter.
     */
    private final PluginFetchListener.Proxy _fetchListener = new Proxy(this);

    /**
     * Volatile because callbacks read it before handing their work to the handler, while the
     * handler runnables, fetch, show and dismiss write it.
     */
    private volatile AdapterState _state = AdapterState.Idle;
    /**
     * Becomes true only when the ready event is emitted; any expiry, failure or no-fill clears it
     * at once on the calling thread.
     */
    private volatile Boolean _canShowAd = false;

    /**
     * At most one guard is live at a time, because fetchGuard and showGuard dismiss both before
     * creating a new one.
     */
    private FetchGuard _fetchGuard = null;
    private ShowGuard _showGuard = null;

    private InterstitialAdapter(InterstitialPlugin plugin, LineItem lineItem, Registry reg, WaterfallBus bus) {
        _plugin = plugin;
        _lineItem = lineItem;
        _registry = reg;
        _bus = bus;
    }

    /**
     * Returns null when PluginReg yields no interstitial plugin for the line item, so callers must
     * skip such items.
     */
    @Nullable public static InterstitialAdapter fromLineItem(LineItem lineItem, Registry reg, WaterfallBus bus) {
        InterstitialPlugin p = PluginReg.createInterstitial(lineItem, reg.pluginDeps);
        if (p == null) {
            return null;
        } else {
            return new InterstitialAdapter(p, lineItem, reg, bus);
        }
    }

    /**
     * Runs once init for the line item's network has finished. A failed init is reported as a
     * no-fill, and an exception thrown by the plugin's fetch as an internal error; in both cases
     * the fetch guard is removed before the outcome is reported.
     */
    private final InitManager.InitCallable _fetchOp = new InitManager.InitCallable() {
        @Override
        public void call(boolean success) {
            if (!success) {
                dismissFetchGuard();
                itemNoFill();
            } else {
                try {
                    _plugin.fetch(_fetchListener);
                } catch (Exception e) {
                    _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".fetch");
                    dismissFetchGuard();
                    itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
                }
            }
        }
    };

    /**
     * Expected only from Idle; any other state is logged but fetch still proceeds. The guard is
     * created before init is awaited, so time spent waiting for init falls within the guard's
     * lifetime.
     */
    public void fetch() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "InterstitialAdapter.fetch", AdapterState.Idle);
        _state = AdapterState.Fetch;
        fetchGuard();
        _bus.emitItemAttempt(_lineItem);
        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    /**
     * True only after the ready event and while the state is declared before Show in AdapterState,
     * since enum compareTo compares declaration order.
     */
    public boolean canShowAd() {
        return _canShowAd && AdapterState.Show.compareTo(_state) > 0;
    }

    /**
     * Allowed from Idle or Fetch. Any exception from the plugin's show removes the show guard and
     * goes down the normal show-failure path.
     */
    public void show() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "InterstitialAdapter.show", AdapterState.Idle, AdapterState.Fetch);
        try {
            _state = AdapterState.Show;
            showGuard();
            _plugin.show(this);
        } catch (Exception e) {
            _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".show");
            dismissShowGuard();
            interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
        }
    }

    public String getItemId() { return _lineItem.getId(); }

    /**
     * Ready may arrive in Finished or Dismissed without a log entry. On the handler a repeat
     * ready, or one after the state reports finished, is dropped; otherwise the item is marked
     * showable and announced.
     */
    @Override
    public void itemReady() {
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.itemReady " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch,
                AdapterState.Finished,
                AdapterState.Dismissed
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                dismissFetchGuard();
                if (_canShowAd) return;
                if (_state.isFinished()) return;
                _canShowAd = true;
                _bus.emitItemReady(_lineItem);
            }
        });
    }

    /**
     * Clearing _canShowAd before the handler hop makes canShowAd false at once; the finished check
     * then lets only the first terminal event reach the bus.
     */
    @Override
    public void itemExpired() {
        _canShowAd = false;
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.itemExpired " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch,
                AdapterState.Dismissed
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) { return; }
                _state = AdapterState.Finished;
                _bus.emitItemExpired(_lineItem);
            }
        });
    }

    /**
     * Also reached from the fetch guard's timeout and from _fetchOp on a plugin exception, so
     * every failure source shares this path.
     */
    @Override
    public void itemFailed(final int code, final String message) {
        _canShowAd = false;
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.itemFailed " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch,
                AdapterState.Finished,
                AdapterState.Dismissed
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) { return; }
                _state = AdapterState.Finished;
                _bus.emitItemError(_lineItem, code, message);
            }
        });
    }

    /**
     * Also used by _fetchOp when the network's init failed.
     */
    @Override
    public void itemNoFill() {
        _canShowAd = false;
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.itemNoFill " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch,
                AdapterState.Finished,
                AdapterState.Dismissed
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) { return; }
                _state = AdapterState.Finished;
                _bus.emitItemNoFill(_lineItem);
            }
        });
    }

    /**
     * The show guard is told even if the adapter already finished, but the bus hears of the
     * request only while it has not.
     */
    @Override
    public void interstitialShowRequested() {
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.interstitialShowRequested " + _plugin.getClass().getSimpleName(),
                AdapterState.Show
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                if (_showGuard != null) _showGuard.onAdShowRequested();
                if (_state.isFinished()) { return; }
                _bus.emitShowRequested(_lineItem);
            }
        });
    }

    @Override
    public void interstitialShowStarted() {
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.interstitialShowStarted " + _plugin.getClass().getSimpleName(),
                AdapterState.Show
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                if (_showGuard != null) _showGuard.onAdShowStarted();
                if (_state.isFinished()) { return; }
                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    /**
     * Clicks are forwarded whatever the state, including after the ad finished.
     */
    @Override
    public void interstitialClicked() {
        _state.logIllegalState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.interstitialClicked " + _plugin.getClass().getSimpleName(),
                AdapterState.Show,
                AdapterState.Finished,
                AdapterState.Dismissed
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                _bus.emitClick(_lineItem);
            }
        });
    }

    /**
     * Also reached from the show guard's forced dismissal. The bus events themselves wait until
     * the app is in the foreground, through _dismissInForeground.
     */
    @Override
    public void interstitialDismissed() {
        _state.logUnexpectedState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.interstitialDismissed " + _plugin.getClass().getSimpleName(),
                AdapterState.Show
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                if (_showGuard != null) {
                    _showGuard.onAdDismissed();
                    dismissShowGuard();
                }
                if (_state.isFinished()) { return; }
                _state = AdapterState.Finished;
                _registry.lifecycle.runWhenForeground(_dismissInForeground);
            }
        });
    }

    /**
     * A failed show ends the item: the show failure is emitted first, then consumption.
     */
    @Override
    public void interstitialShowFailed(final int code, final String message) {
        _state.logUnexpectedState(
                _lineItem,
                _registry.serverLog,
                "InterstitialAdapter.interstitialShowFailed " + _plugin.getClass().getSimpleName(),
                AdapterState.Show
        );
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override public void run() {
                dismissShowGuard();
                if (_state.isFinished()) { return; }
                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, code, message);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }

    /**
     * Sets Dismissed without a state check and emits nothing; it also asks the init manager to
     * forget a fetch still waiting for init, and removes both guards.
     */
    public void dismiss() {
        _state = AdapterState.Dismissed;
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);
        dismissGuards();
    }

    /**
     * Skipped if dismiss() ran in the meantime; otherwise reports the dismissal, then consumption.
     */
    private final Runnable _dismissInForeground = new Runnable() {
        @Override public void run() {
            if (_state == AdapterState.Dismissed) return;
            _bus.emitDismissed(_lineItem);
            _bus.emitItemConsumed(_lineItem);
        }
    };

    // [ FetchGuard ]

    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        // A fetch timeout becomes an item failure with the guard's own code and message.
        @Override public void onFetchTimeout(int code, String message) { itemFailed(code, message); }
    };

    /**
     * Called at the start of each fetch, so the guard from a previous phase cannot fire into the
     * new one.
     */
    private void fetchGuard() {
        dismissGuards();
        _fetchGuard = new FetchGuard(_lineItem, _registry, _fetchGuardListener);
    }

    private void dismissFetchGuard() {
        if (_fetchGuard != null) {
            _fetchGuard.dismiss();
            _fetchGuard = null;
        }
    }

    // [ ShowGuard ]

    private final ShowGuard.Listener _showGuardListener = new ShowGuard.Listener() {
        // The guard is removed first, so it cannot report again, then the normal show-failure path
        // runs.
        @Override public void onShowError(int code, String message) {
            dismissShowGuard();
            interstitialShowFailed(code, message);
        }

        // A forced dismissal is treated exactly like a dismissal reported by the plugin.
        @Override public void onForceDismiss() {
            dismissShowGuard();
            interstitialDismissed();
        }
    };

    /**
     * Replaces any fetch guard, so a late fetch timeout cannot fail an item that is already
     * showing.
     */
    private void showGuard() {
        dismissGuards();
        _showGuard = new ShowGuard(_lineItem, _registry, _showGuardListener);
    }

    private void dismissShowGuard() {
        if (_showGuard != null) {
            _showGuard.dismiss();
            _showGuard = null;
        }
    }

    // [ Guards ]

    private void dismissGuards() {
        dismissFetchGuard();
        dismissShowGuard();
    }
}
