/*
 * Drives one banner line item at a time. fetch builds a BannerAdapter and queues its fetch until
 * connectivity allows, and bus events for that item either mark it ready or tear it down. Three
 * flags hold the state: _isBusy from fetch until reset or prepareRefetch, _isReady once the bus
 * reports the item ready, and _isShown while the caller wants the banner visible. show waits for
 * readiness and foreground, and builds the layout and view for the current activity on demand.
 * reset drops the adapter, clears the busy and ready flags, cancels queued ops and dismisses the
 * old adapter.
 */
package by.pellevan.med.mediation;

import android.app.Activity;

import by.pellevan.med.AdType;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerAdapter;
import by.pellevan.med.view.AdBannerLayout;
import by.pellevan.med.view.AdBannerView;
import by.pellevan.med.view.BannerSize;

import java.lang.ref.WeakReference;

public class BannerWaterfall extends WaterfallBus.Listener implements WaterfallHandler {

    private final WaterfallBus _bus;
    private final Registry _registry;

    private boolean _isBusy = false;
    private volatile boolean _isReady = false;
    private boolean _isShown = false;

    private volatile BannerAdapter _adapter;
    private BannerAdapter _visibleAdapter;
    private AdBannerLayout _layout;
    private AdBannerView _view;
    /**
     * Held weakly, so this object does not keep the activity alive; it is used only to detect an
     * activity change.
     */
    private WeakReference<Activity> _activity;

    private BannerPosition _bannerPosition = BannerPosition.BottomCenter;

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            if (_adapter != null) {
                _adapter.fetch();
            } else {
                _registry.serverLog.logError(
                    ErrorCodes.ILLEGAL_STATE, "BannerWaterfall adapter is null in _fetchOp"
                );
            }
        }
    };

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            if (_adapter == null) {
                _registry.serverLog.logError(
                        ErrorCodes.ILLEGAL_STATE, "BannerWaterfall adapter is null in _showOp"
                );
                return;
            }
            // Only a different adapter is attached to the view, so repeated shows of the same
            // adapter just make the layout visible again.
            if (_adapter != _visibleAdapter) {
                _visibleAdapter = _adapter;
                _adapter.show(_view);
            }
            _layout.setVisibility(true);
        }
    };

    public BannerWaterfall(final WaterfallBus bus, final Registry registry) {
        super();
        _bus = bus;
        _registry = registry;
        _bus.addListener(WaterfallBus.PRIORITY_CLEANUP, this);
    }

    @Override
    public AdType getAdType() {
        return AdType.Banner;
    }

    @Override
    public void reset() {
        // The adapter is captured and the field nulled before dismiss, so isMyItem and
        // getBannerSize already see no adapter.
        final BannerAdapter adapter = _adapter;
        _adapter = null;
        _isReady = false;
        _isBusy = false;
        // Queued ops are cancelled so that they cannot fire after the adapter is gone, which would
        // only log an illegal state.
        _registry.connectivity.forget(_fetchOp);
        _registry.lifecycle.forget(_showOp);
        if (null != adapter) {
            adapter.dismiss();
        }
    }

    @Override
    public void fetch(LineItem lineItem) {
        // A second fetch is refused while one is in flight or ready; prepareRefetch clears both
        // flags to allow it.
        if (_isReady || _isBusy)
            throw new IllegalStateException("Banner handler is already busy");

        // Dismisses any leftover adapter before the new one is created.
        reset();
        _adapter = BannerAdapter.fromLineItem(lineItem, _registry, _bus);
        // When the plugin is missing, the handler stays not busy, so the next fetch is accepted.
        if (_adapter == null) {
            _bus.emitItemError(lineItem, ErrorCodes.MISSING_PLUGIN, String.format("Failed to create banner plugin for %s", lineItem.getNetwork().toString()));
            return;
        }

        _isBusy = true;
        _registry.connectivity.runWhenConnected(_fetchOp);
    }

    private void initViews() {
        // A new activity needs a new layout and view, so both are dropped here and the checks
        // below rebuild them.
        if (activityWasChanged()) {
            _layout = null;
            _view = null;
        }

        _activity = _registry.contextReference.getWeakActivity();
        if (_layout == null) {
            _layout = new AdBannerLayout(_registry.contextReference.getActivity(), _bannerPosition, _registry.mainHandler);
        } else {
            // An existing layout is kept and only moved, so show(position) can reposition a banner
            // that is already built.
            _layout.setPosition(_bannerPosition);
        }

        if (_view == null) {
            _view = new AdBannerView(_registry.contextReference, _registry.mainHandler);
            _layout.setView(_view);
        }
    }

    private boolean activityWasChanged() {
        // Also true on the first call, when no activity has been recorded yet.
        return _activity == null || _activity.get() != _registry.contextReference.getActivity();
    }

    @Override
    public boolean isBusy() {
        return _isBusy;
    }

    @Override
    public boolean canShowAd() {
        return _isReady;
    }

    @Override
    public void show() {
        // Set even when not ready, so onItemReady later shows the banner without another call.
        _isShown = true;
        if (canShowAd()) {
            initViews();
            _registry.lifecycle.runWhenForeground(_showOp);
        }
    }

    public void show(BannerPosition position) {
        _bannerPosition = position;
        show();
    }

    public void hide() {
        _isShown = false;
        if (_layout != null) {
            _layout.setVisibility(false);
        }
    }

    public BannerSize getBannerSize() {
        // The volatile field is read once, so the null check and the call use the same adapter.
        final BannerAdapter adapter = _adapter;
        return adapter == null ? BannerSize.nil : adapter.getBannerSize();
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        if (isMyItem(lineItem)) {
            _isReady = true;
            if (_isShown) show();
        }
    }

    @Override
    public void onItemError(LineItem lineItem, int code, String message) {
        if (isMyItem(lineItem))
            reset();
    }

    @Override
    public void onItemNoFill(LineItem lineItem) {
        if (isMyItem(lineItem))
            reset();
    }

    @Override
    public void onItemExpired(LineItem lineItem) {
        if (isMyItem(lineItem))
            reset();
    }

    @Override
    public void onItemConsumed(LineItem lineItem) {
        if (isMyItem(lineItem))
            reset();
    }

    private boolean isMyItem(final LineItem lineItem) {
        // Matches the line item id against the adapter's item id, and is false whenever no adapter
        // is set.
        return _adapter != null && lineItem.getId().equals(_adapter.getItemId());
    }

    @Override
    public boolean isCurrentLineItem(LineItem item) {
        return isMyItem(item);
    }

    /**
     * Clears the flags but keeps the adapter, so the current banner stays attached until the next
     * fetch resets it.
     */
    public void prepareRefetch() {
        _isReady = false;
        _isBusy = false;
    }
}
