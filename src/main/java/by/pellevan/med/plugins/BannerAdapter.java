/*
 * Drives one banner plugin through fetch and show for a single line item and turns plugin
 * callbacks into WaterfallBus events. fetch sets the Fetch state, emits an attempt, starts a
 * FetchGuard timeout, and defers the plugin fetch until the network's init finishes; dismiss
 * forgets that deferred call and stops the guard. Outcome callbacks run through the registry
 * handler, where a shared state check lets the first terminal outcome win and ignores later ones.
 */
package by.pellevan.med.plugins;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.InitManager;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.view.AdViewContainer;
import by.pellevan.med.view.BannerSize;

/**
 * Wraps around an {@link BannerPlugin}.
 */
public final class BannerAdapter implements PluginFetchListener, BannerPlugin.ShowListener {

    /**
     * The plugin is given this proxy, built around the adapter, rather than the adapter itself.
     */
    private final PluginFetchListener.Proxy _fetchListener = new PluginFetchListener.Proxy(this);
    /**
     * Written directly by fetch, dismiss and show, and inside the handler-posted runnables.
     */
    private AdapterState _state = AdapterState.Idle;
    /**
     * Null when no guard runs. A new guard is set on each fetch and cleared by dismiss or any
     * fetch outcome.
     */
    private FetchGuard _fetchGuard = null;
    private volatile BannerSize _bannerSize = BannerSize.nil;
    /**
     * Keeps itemReady from emitting ready more than once.
     */
    private boolean _isBannerReady = false;

    private final BannerPlugin _plugin;

    private final LineItem _lineItem;
    private final Registry _registry;
    private final WaterfallBus _bus;

    /**
     * Runs after network init. A throwing fetch is logged and becomes a PLUGIN_INTERNAL_ERROR
     * failure, and a failed init becomes a no-fill. The guard is dismissed at once so its timeout
     * cannot fire before the posted outcome runs.
     */
    private final InitManager.InitCallable _fetchOp = new InitManager.InitCallable() {
        @Override
        public void call(boolean isInitialized) {
            if (isInitialized) {
                try {
                    _plugin.fetch(_fetchListener);
                } catch (final Exception e) {
                    _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".fetch");
                    dismissFetchGuard();
                    itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
                }
            } else {
                dismissFetchGuard();
                itemNoFill();
            }
        }
    };

    /**
     * Turns a fetch timeout into an ordinary item failure, so it follows the same
     * first-outcome-wins rule.
     */
    private final FetchGuard.Listener _fetchGuardListener = new FetchGuard.Listener() {
        @Override
        public void onFetchTimeout(int errorCode, String errorMessage) {
            itemFailed(errorCode, errorMessage);
        }
    };

    /**
     * Contract: adapter must have {@link PluginReg} dependency checked in advance.
     *
     * @see #fromLineItem(LineItem, Registry, WaterfallBus)
     */
    private BannerAdapter(final BannerPlugin plugin, final LineItem lineItem, final Registry registry, final WaterfallBus bus) {
        _plugin = plugin;
        _lineItem = lineItem;
        _registry = registry;
        _bus = bus;
    }

    @Nullable
    public static BannerAdapter fromLineItem(final LineItem lineItem, Registry registry, WaterfallBus bus) {
        final BannerPlugin plugin = PluginReg.createBanner(lineItem, registry.pluginDeps);
        if (plugin == null) return null;

        return new BannerAdapter(plugin, lineItem, registry, bus);
    }

    /**
     * The guard starts before the fetch is queued, so the timeout also counts time spent waiting
     * for network init.
     */
    public void fetch() {
        _state = AdapterState.Fetch;
        _bus.emitItemAttempt(_lineItem);
        fetchGuard();
        _registry.initManager.runWhenInitFinished(_lineItem.getNetwork(), _fetchOp);
    }

    /**
     * Dismissed makes later fetch outcomes no-ops. forget receives the same _fetchOp that fetch
     * queued.
     */
    public void dismiss() {
        _state = AdapterState.Dismissed;
        _registry.initManager.forget(_lineItem.getNetwork(), _fetchOp);
        dismissFetchGuard();
    }

    /**
     * A throw from the plugin is logged and reported as bannerShowFailed, which finishes the
     * adapter.
     */
    public void show(AdViewContainer container) {
        try {
            _state = AdapterState.Show;
            _plugin.show(container, this);
        } catch (Exception e) {
            _registry.serverLog.logException(_lineItem, e, _plugin.getClass().getSimpleName() + ".show");
            bannerShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
        }
    }

    public String getItemId() {
        return _lineItem.getId();
    }

    public LineItem getLineItem() {
        return _lineItem;
    }

    @Override
    public void itemReady() {
        // Ready is expected while fetching, or late after an outcome or dismissal, where it is
        // then ignored. Idle or Show is logged as illegal, but processing continues.
        _state.logIllegalState(_lineItem,
                _registry.serverLog,
                "BannerAdapter.itemReady " + _plugin.getClass().getSimpleName(),
                AdapterState.Fetch, AdapterState.Finished, AdapterState.Dismissed);

        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();
                if (_isBannerReady) return;
                if (_state.isFinished()) return;

                _isBannerReady = true;
                _bus.emitItemReady(_lineItem);
            }
        });
    }

    @Override
    public void itemFailed(final int errorCode, final String errorMessage) {
        // The first terminal outcome sets Finished. Ready does not finish the adapter, so a
        // failure after ready is still emitted, while a timeout after a no-fill emits nothing.
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                if (_state.isFinished()) return;

                _state = AdapterState.Finished;
                _bus.emitItemError(_lineItem, errorCode, errorMessage);
            }
        });
    }

    @Override
    public void itemExpired() {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                if (_state.isFinished()) return;

                _state = AdapterState.Finished;
                _bus.emitItemExpired(_lineItem);
            }
        });
    }

    @Override
    public void itemNoFill() {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                dismissFetchGuard();

                if (_state.isFinished()) return;

                _state = AdapterState.Finished;
                _bus.emitItemNoFill(_lineItem);
            }
        });
    }

    /**
     * The size is stored before posting, so it updates even when the adapter has already finished.
     * Show requested and started are always emitted as a pair.
     */
    @Override
    public void bannerShown(int width, int height) {
        _bannerSize = new BannerSize(width, height);
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_state.isFinished()) return;

                _bus.emitShowRequested(_lineItem);
                _bus.emitShowStarted(_lineItem);
            }
        });
    }

    @Override
    public void bannerShowFailed(final int errorCode, final String errorMessage) {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                if (_state.isFinished()) return;

                _state = AdapterState.Finished;
                _bus.emitShowFailed(_lineItem, errorCode, errorMessage);
                _bus.emitItemConsumed(_lineItem);
            }
        });
    }

    @Override
    public void bannerClicked() {
        _registry.handler.tryDeliverImmediate(new Runnable() {
            @Override
            public void run() {
                _bus.emitClick(_lineItem);
            }
        });
    }

    public BannerSize getBannerSize() {
        return _bannerSize;
    }

    /**
     * Dismisses any earlier guard first, so a repeated fetch leaves no old timeout running.
     */
    private void fetchGuard() {
        dismissFetchGuard();

        _fetchGuard = new FetchGuard(_lineItem, _registry, _fetchGuardListener);
    }

    /**
     * A second call finds null and does nothing.
     */
    private void dismissFetchGuard() {
        final FetchGuard fg = _fetchGuard;
        if (fg != null) {
            fg.dismiss();
            _fetchGuard = null;
        }
    }
}
