/*
 * Holds at most one InterstitialAdapter, created by fetch from a line item, and runs its fetch
 * once connectivity allows. Whether an adapter is present is the busy state: fetch sets it, and
 * reset clears it, cancels a queued fetch and dismisses the adapter. Bus events that report error,
 * no fill, expiry or consumption of the current item call reset, which lets the handler take the
 * next fetch. show hands off to the adapter, or reports a show failure when there is none.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialAdapter;

public class InterstitialWaterfall extends WaterfallBus.Listener implements WaterfallHandler {

    private final WaterfallBus _bus;
    private final Registry _registry;

    private volatile InterstitialAdapter _adapter;

    /**
     * It reads the field when it runs, so after a reset it finds null and only logs.
     */
    private final Runnable fetchOp = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.fetch();
            } else {
                _registry.serverLog.logError(
                    ErrorCodes.ILLEGAL_STATE, "Interstitial adapter is null in fetchOp"
                );
            }
        }
    };


    @Override
    public void reset() {
        // The field is nulled before dismiss, so isBusy and isMyItem already report no adapter
        // while the old one is torn down.
        final InterstitialAdapter adapter = _adapter;
        _adapter = null;
        _registry.connectivity.forget(fetchOp);
        if (null != adapter) {
            adapter.dismiss();
        }
    }

    public InterstitialWaterfall(final WaterfallBus bus, final Registry registry) {
        super();
        _bus = bus;
        _registry = registry;

        _bus.addListener(WaterfallBus.PRIORITY_CLEANUP, this);
    }

    @Override
    public AdType getAdType() {
        return AdType.Interstitial;
    }

    @Override
    public void fetch(final LineItem item) {
        if (_adapter != null)
            throw new IllegalStateException("Interstitial handler is already busy");

        // The adapter is already null here, but the call still cancels a queued fetchOp.
        reset();
        _adapter = InterstitialAdapter.fromLineItem(item, _registry, _bus);
        // The error is raised for this item and the handler stays not busy.
        if (_adapter == null) {
            _bus.emitItemError(item, ErrorCodes.MISSING_PLUGIN, String.format("Failed to create interstitial plugin for %s", item.getNetwork().toString()));
            return;
        }

        _registry.connectivity.runWhenConnected(fetchOp);
    }

    @Override
    public boolean isBusy() {
        return _adapter != null;
    }

    @Override
    public boolean canShowAd() {
        // The volatile field is copied once, so the null check and canShowAd use the same adapter.
        final InterstitialAdapter adapter = _adapter;
        return adapter != null && adapter.canShowAd();
    }

    @Override
    public void show() {
        if (_adapter != null) {
            _adapter.show();
        } else {
            // Reported against a nil interstitial line item, since no real item exists.
            _bus.emitShowFailed(LineItem.nil(AdType.Interstitial), ErrorCodes.ILLEGAL_STATE,"InterstitialWaterfall has no adapter");
        }
    }

    private boolean isMyItem(LineItem item) {
        // Compares ids, and is false when no adapter is set, so events for other items are
        // ignored.
        return _adapter != null && item.getId().equals(_adapter.getItemId());
    }

    @Override
    public void onItemError(final LineItem item, final int errorCode, final String errorMessage) {
        if (isMyItem(item))
            reset();
    }

    @Override
    public void onItemNoFill(final LineItem item) {
        if (isMyItem(item))
            reset();
    }

    @Override
    public void onItemExpired(final LineItem item) {
        if (isMyItem(item))
            reset();
    }

    @Override
    public void onItemConsumed(final LineItem item) {
        if (isMyItem(item))
            reset();
    }

    @Override
    public boolean isCurrentLineItem(LineItem item) {
        return isMyItem(item);
    }
}
