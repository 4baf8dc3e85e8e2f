/*
 * Drives one rewarded plugin for one line item through fetch and show, and turns the plugin's
 * callbacks into WaterfallBus events. _state moves from Idle through Fetch and Show to Finished,
 * or to Dismissed on dismiss(). Each callback checks the state at once, then posts its work
 * through the registry handler, where duplicate or late callbacks are dropped once the state is
 * finished. FetchGuard and ShowGuard report timeouts and forced dismissals into the same
 * callbacks, and fetch itself waits until InitManager reports the network's init finished.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;

public final class RewardedAdapter implements PluginFetchListener, RewardedPlugin.ShowListener {

    /**
     * During fetch the plugin receives this proxy, which wraps the adapter, rather than the
     * adapter itself.
     */
    private final PluginFetchListener.Proxy _fetchListener = new PluginFetchListener.Proxy(this);
    private final RewardedPlugin _plugin;
    private final LineItem _lineItem;
    private final Registry _registry;
    private final WaterfallBus _bus;

    /**
     * Volatile because callback entry points read and write these fields directly as well as
     * inside runnables posted to the handler.
     */
    private volatile boolean _canShowAd;
    private volatile AdapterState _state;
    /**
     * Ensures the reward event is emitted at most once per adapter.
     */
    private boolean _wasRewardedGot;

    /**
     * At most one guard is live at a time, because both fetchGuard() and showGuard() dismiss every
     * guard before arming their own.
     */
    private FetchGuard _fetchGuard;
    private ShowGuard _showGuard;

    private RewardedAdapter(RewardedPlugin plugin, LineItem lineItem, Registry registry, WaterfallBus bus) {
        _canShowAd = false;
        _state = AdapterState.Idle;
        _wasRewardedGot = false;
        _fetchGuard = null;
        _showGuard = null;

        _plugin = plugin;
        _lineItem = lineItem;
        _registry = registry;
        _bus = bus;
    }

    /**
     * Null when the registry has no record for the line item's network.
     */
    public static RewardedAdapter fromLineItem(
            LineItem lineItem, Registry registry, WaterfallBus bus) {
        RewardedPlugin plugin = PluginReg.createRewarded(lineItem, registry.pluginDeps);

        if (plugin == null) {
            return null;
        }
        return new RewardedAdapter(plugin, lineItem, registry, bus);
    }

    public void fetch() {
        // Fetch is expected only from Idle.
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.fetch", AdapterState.Idle);
        _state = AdapterState.Fetch;

        // Armed before the attempt event and before the fetch is queued, so its timeout also
        // covers the wait for network init.
        fetchGuard();

        _bus.emitItemAttempt(_lineItem);

        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    /**
     * True only once an item is ready and _state is declared before Show in AdapterState, e.g.
     * Fetch; Show itself gives false.
     */
    public boolean canShowAd() {
        return _canShowAd && _state.compareTo(AdapterState.Show) < 0;
    }

    public void show() {
        // State and guard are set before calling the plugin, so callbacks fired synchronously
        // inside show already see Show; a thrown exception is logged and reported as a show
        // failure.
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.show", AdapterState.Idle, AdapterState.Fetch);
        try {
            _state = AdapterState.Show;
            showGuard();
            _plugin.show(this);
        } catch (Exception e) {
            _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".show");
            dismissShowGuard();
            rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
        }
    }

    public String getItemId() {
        return _lineItem.getId();
    }

    /**
     * Drops duplicate ready calls (_canShowAd already true) and ready calls after a terminal
     * callback, but always releases the fetch guard.
     */
    @Override
    public void itemReady() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemReady " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_canShowAd) {
                    return;
                }
                if (_state.isFinished()) {
                    return;
                }
                _canShowAd = true;
                _bus.emitItemReady(_lineItem);
            }
        });
    }

    @Override
    public void itemExpired() {
        // Cleared before posting, so canShowAd turns false at once rather than when the handler
        // runs.
        _canShowAd = false;

        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemExpired " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) {
                    return;
                }
                _state = AdapterState.Finished;

                _bus.emitItemExpired(_lineItem);
            }
        });
    }

    /**
     * Plugin failures, fetch exceptions and fetch-guard timeouts all end here; only the first
     * terminal callback emits, because later ones see a finished state.
     */
    @Override
    public void itemFailed(final int errorCodeFromPlugin, final String msg) {
        _canShowAd = false;

        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemFailed " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) {
                    return;
                }
                _state = AdapterState.Finished;
                _bus.emitItemError(_lineItem, errorCodeFromPlugin, msg);
            }
        });
    }

    /**
     * Also reached when network init fails, via _fetchOp.
     */
    @Override
    public void itemNoFill() {
        _canShowAd = false;

        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.itemNoFill " + _plugin.getClass().getSimpleName(), AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_state.isFinished()) {
                    return;
                }
                _state = AdapterState.Finished;

                _bus.emitItemNoFill(_lineItem);
            }
        });
    }

    /**
     * The show guard hears about the request even after finish; the bus event is only emitted
     * while not finished.
     */
    @Override
    public void rewardedShowRequested() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowRequested " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_showGuard != null) {
                    _showGuard.onAdShowRequested();
                }

                if (_state.isFinished()) {
                    return;
                }

                _bus.emitShowRequested(_lineItem);
            }
        });
    }

    @Override
    public void rewardedShowStarted() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowStarted " + _plugin.getClass().getSimpleName(), AdapterState.Show);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_showGuard != null) {
                    _showGuard.onAdShowStarted();
                }

                if (_state.isFinished()) {
                    return;
                }

                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    /**
     * Has no finish check, so clicks that arrive after dismissal still reach the bus.
     */
    @Override
    public void rewardedClicked() {
        _state.logIllegalState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedClicked " + _plugin.getClass().getSimpleName(), AdapterState.Show, AdapterState.Finished, AdapterState.Dismissed);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _bus.emitClick(_lineItem);
            }
        });
    }

    /**
     * Checks Dismissed rather than isFinished, so a reward arriving after rewardedDismissed still
     * counts: state Finished, _wasRewardedGot false, so emitRewarded fires. A repeat call with no
     * show guard left is logged as an error and not emitted.
     */
    @Override
    public void rewardedGot() {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShown " + _plugin.getClass().getSimpleName(), AdapterState.Show);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_showGuard != null) {
                    _showGuard.onAdRewarded();
                } else if (_wasRewardedGot) {
                    String msg = String.format("RewardedAdapter.rewardedGot was called twice. %s", _lineItem.toString());
                    _registry.serverLog.logError(_lineItem, ErrorCodes.UNEXPECTED_STATE, msg);
                }

                if (_state == AdapterState.Dismissed || _wasRewardedGot) {
                    return;
                }

                _wasRewardedGot = true;
                _bus.emitRewarded(_lineItem);
            }
        });
    }

    /**
     * The guard is told and released, then the dismissed and consumed events wait until the app is
     * in the foreground.
     */
    @Override
    public void rewardedDismissed() {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedDismissed " + _plugin.getClass().getSimpleName(), AdapterState.Show);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_showGuard != null) {
                    _showGuard.onAdDismissed();
                    dismissShowGuard();
                }

                if (_state.isFinished()) {
                    return;
                }

                _state = AdapterState.Finished;
                _registry.lifecycle.runWhenForeground(_dismissInForeground);
            }
        });
    }

    /**
     * Skipped if dismiss() ran while waiting for the foreground; otherwise emits dismissed before
     * consumed.
     */
    private final Runnable _dismissInForeground = new Runnable() {
        @Override
        public void run() {
            if (_state == AdapterState.Dismissed) {
                return;
            }

            _bus.emitDismissed(_lineItem);
            _bus.emitItemConsumed(_lineItem);
        }
    };

    /**
     * Reached from the plugin, from an exception in show(), and from a show-guard error; consumed
     * always follows the show-failed event.
     */
    @Override
    public void rewardedShowFailed(final int errorCode, final String msg) {
        _state.logUnexpectedState(_lineItem, _registry.serverLog, "RewardedAdapter.rewardedShowFailed " + _plugin.getClass().getSimpleName(), AdapterState.Show);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissShowGuard();

                if (_state.isFinished()) {
                    return;
                }

                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, errorCode, msg);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }

    /**
     * Failed init is reported as no-fill, and a synchronous exception from plugin.fetch as a
     * failure; the guard is dropped first so it cannot also time out.
     */
    private final InitManager.InitCallable _fetchOp = new InitManager.InitCallable() {
        @Override
        public void call(boolean isInitFinishedSuccessful) {
            if (isInitFinishedSuccessful) {
                try {
                    _plugin.fetch(_fetchListener);
                } catch (Exception e) {
                    _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".fetch");
                    dismissFetchGuard();
                    itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
                }
            }
            else {
                dismissFetchGuard();
                itemNoFill();
            }
        }
    };

    public void dismiss() {
        _state = AdapterState.Dismissed;

        // Unregisters the pending fetch op so it does not run after dismissal if init is still in
        // progress.
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);

        dismissGuards();
    }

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

    /**
     * A fetch timeout is handled exactly like a plugin failure, with the guard's code and message.
     */
    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        @Override
        public void onFetchTimeout(int code, String message) {
            itemFailed(code, message);
        }
    };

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

    private void dismissGuards() {
        dismissFetchGuard();
        dismissShowGuard();
    }

    /**
     * Show errors end as show failures; a forced dismiss takes the same path as a plugin dismiss.
     */
    private final ShowGuard.Listener _showGuardListener = new ShowGuard.Listener() {
        @Override
        public void onShowError(int code, String message) {
            dismissShowGuard();
            rewardedShowFailed(code, message);
        }

        @Override
        public void onForceDismiss() {
            dismissShowGuard();
            rewardedDismissed();
        }
    };
}
