/*
 * Manages fetching and event delivery for one waterfall placement. install() builds the
 * WaterfallPlacement and subscribes to the bus. Each bus callback first checks that the line item
 * is the handler's current one, then hands it to every listener through the subclass's typed
 * hooks. Expiry and consumption request a new waterfall at once, while a waterfall failure
 * requests one after a delay taken from _afterErrorInterval. All scheduled work runs on
 * _registry.handler, and install() must come before fetch() or fetch() only logs an ILLEGAL_STATE
 * error.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallHandler;
import by.pellevan.med.mediation.WaterfallPlacement;
import by.pellevan.med.network.WaterfallRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

abstract public class PlacementLifecycle<Listener> extends WaterfallBus.Listener {

    /**
     * Serves as the starting after-error delay and as the fixed wait between a refresh request and
     * the fetch that follows it.
     */
    public static final long DEFAULT_REFRESH_DELAY_MS = 1000L;

    /**
     * Passed to ExpInterval as the second bound of the after-error delay.
     */
    private static final long MAX_REFRESH_DELAY_MS = 60000L;

    /**
     * Guarded by its own monitor, so addListener and the snapshot in invoke(Event) cannot
     * interleave.
     */
    private final ArrayList<Listener> _listeners = new ArrayList<Listener>();

    private final WaterfallHandler _waterfallHandler;
    protected final Registry _registry;
    protected WaterfallPlacement _placement;

    /**
     * The last refresh runnable posted; kept so a newer refresh or stopFetching() can remove it
     * from the handler, which leaves at most one pending.
     */
    private Runnable _refreshOp;

    /**
     * Reset when an item is consumed and advanced after each waterfall failure, so consecutive
     * failures use successive intervals.
     */
    protected final ExpInterval _afterErrorInterval = new ExpInterval(DEFAULT_REFRESH_DELAY_MS, MAX_REFRESH_DELAY_MS);

    private boolean _isInstalled = false;
    private boolean _isStopped   = false;
    private volatile boolean _isShowing = false;
    /**
     * Stays 0 until the first show(), so before that getMsSinceLastShow() returns the time since
     * boot.
     */
    private long _lastShowAt;

    /**
     * Posted after each refresh request so the placement fetches again once the new waterfall may
     * have arrived.
     */
    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            _placement.fetch();
        }
    };

    public PlacementLifecycle(WaterfallHandler waterfallHandler, Registry registry) {
        super();
        this._waterfallHandler = waterfallHandler;
        this._registry = registry;
    }

    /**
     * Until this runs, isEnabled() is false and every refresh() returns after cancelling pending
     * work.
     */
    public void install(@NonNull String waterfallId, WaterfallBus waterfallBus) {
        _placement = new WaterfallPlacement(waterfallId, _waterfallHandler, waterfallBus, _registry);
        waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, this);
        _isInstalled = true;
    }

    private boolean isPlacementLineItem(LineItem lineItem) {
        return _waterfallHandler.isCurrentLineItem(lineItem);
    }

    /**
     * Accepts a nil line item's show failure only while a show is in progress and only for this
     * placement's ad type.
     */
    private boolean isNilShowError(LineItem lineItem) {
        return _isShowing
                && (lineItem.getAdType() == _waterfallHandler.getAdType())
                && LineItem.isNil(lineItem);
    }

    public boolean isShowing() {
        return _isShowing;
    }

    private void setShowing() {
        _isShowing = true;
        _lastShowAt = SystemClock.elapsedRealtime();
    }

    public long getMsSinceLastShow() {
        return SystemClock.elapsedRealtime() - _lastShowAt;
    }

    /**
     * A listener that is already registered is not added a second time.
     */
    public void addListener(Listener listener) {
        synchronized (_listeners) {
            if(!_listeners.contains(listener))  _listeners.add(listener);
        }
    }

    private boolean isEnabled() {
        return _isInstalled && !_isStopped;
    }

    public AdType getAdType() {
        return _waterfallHandler.getAdType();
    }

    public boolean canShowAd() {
        return _waterfallHandler.canShowAd();
    }

    public void show() {
        setShowing();
        _waterfallHandler.show();
    }

    public void fetch() {
        if(_placement == null) {
            String format = "Can't fetch " + " %s. _placement is null";
            String message = String.format(format, getAdType().toString());
            _registry.serverLog.logError(ErrorCodes.ILLEGAL_STATE, message);
            return;
        }
        // After stopFetching(), clear the flag and request a fresh initial waterfall with no delay
        // instead of fetching from the old one.
        if(_isStopped) {
            _isStopped = false;
            WaterfallRequest request = WaterfallRequest.initial(_placement.getWaterfallId());
            refresh(request, 0L);
        } else {
            _placement.fetch();
        }
    }

    /**
     * Removes both the pending refresh and the pending fetch; the flag also makes refresh() do
     * nothing until fetch() clears it.
     */
    public void stopFetching() {
        _isStopped = true;
        if(_refreshOp != null) _registry.handler.removeCallbacks(_refreshOp);
        _registry.handler.removeCallbacks(_fetchOp);
        if(_placement != null) _placement.stopFetching();
    }

    private abstract class Event {
        public abstract void invoke(Listener listener);
    }

    /**
     * Delivers to a snapshot, so listeners added during delivery do not disturb the loop; an
     * exception from one listener is logged and the rest are still called.
     */
    private void invoke(Event event) {
        ArrayList<Listener> listenersCopy;
        synchronized (_listeners) {
            listenersCopy = new ArrayList<Listener>(_listeners);
        }
        for(Listener listener : listenersCopy) {
            try {
                event.invoke(listener);
            } catch (Exception exception) {
                _registry.serverLog.logException(exception, listener.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void onItemReady(final LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener listener) {
                    onLineItemFetched(listener, lineItem);
                }
            });
        }
    }

    @Override
    public void onItemExpired(final LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener listener) {
                    onLineItemExpired(listener, lineItem);
                }
            });
            // An expired item triggers an initial waterfall request with zero delay.
            WaterfallRequest request = WaterfallRequest.initial(lineItem.getWaterfallId());
            refresh(request, 0L);
        }
    }

    @Override
    public void onShowStarted(final LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            // The subclass hook runs before any listener is told the show started.
            onLineItemStartShow(lineItem);
            invoke(new Event() {
                @Override
                public void invoke(Listener listener) {
                    onLineItemStartShow(listener, lineItem);
                }
            });
        }
    }

    @Override
    public void onRewarded(final LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            invoke(new Event() {
                @Override
                public void invoke(Listener listener) {
                    onLineItemRewarded(listener, lineItem);
                }
            });
        }
    }

    @Override
    public void onDismissed(final LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            _isShowing = false;
            invoke(new Event() {
                @Override
                public void invoke(Listener listener) {
                    onLineItemDismissed(listener, lineItem);
                }
            });
        }
    }

    @Override
    public void onShowFailed(LineItem lineItem, int errorCode, String errorDescription) {
        // Current items pass, and so does a nil item while showing, which covers failures reported
        // without a real line item.
        if(isPlacementLineItem(lineItem) || isNilShowError(lineItem)) {
            fireShowFailed(lineItem, errorDescription);
        }
    }

    /**
     * For failures that have no line item: wraps a nil item of this placement's ad type and resets
     * the showing flag.
     */
    public void fireShowFailed(String errorDescription) {
        fireShowFailed(LineItem.nil(getAdType()), errorDescription);
    }

    private void fireShowFailed(final LineItem lineItem, final String errorDescription) {
        _isShowing = false;
        invoke(new Event() {
            @Override
            public void invoke(Listener listener) {
                onLineItemShowFailed(listener, lineItem, errorDescription);
            }
        });
    }

    @Override
    public void onItemConsumed(LineItem lineItem) {
        if(isPlacementLineItem(lineItem)) {
            _isShowing = false;
            // A successful show resets the backoff, so the next failure waits only the first
            // interval again.
            _afterErrorInterval.reset();
            // The refresh request carries the consumed item's id along with its waterfall id.
            WaterfallRequest request = WaterfallRequest.refresh(lineItem.getWaterfallId(), lineItem.getId());
            refresh(request, 0L);
        }
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int errorCode, String errorDescription) {
        if((_placement != null) && _placement.getWaterfallId().equals(waterfallId)) {
            WaterfallRequest request = WaterfallRequest.failed(waterfallId);
            // The delay is read before advance(), so the first failure waits the initial interval
            // and the second waits the advanced one.
            refresh(request, getAfterErrorDelay());
            _afterErrorInterval.advance();
        }
    }

    private void refresh(final WaterfallRequest request, long delay) {
        // Pending refresh and fetch are cancelled even when disabled, so stopping or re-requesting
        // never leaves stale work queued.
        if(_refreshOp != null) _registry.handler.removeCallbacks(_refreshOp);
        _registry.handler.removeCallbacks(_fetchOp);
        if(!isEnabled()) return;
        // When run, it requests the waterfall, marks the placement as refreshing in config,
        // attaches OnRefreshed, and posts the fetch after getRefetchDelay() without waiting for
        // the server reply.
        _refreshOp = new Runnable() {
            @Override
            public void run() {
                List<WaterfallRequest> requests = Collections.singletonList(request);
                Future<ServerFacade.FetchResult> future = _registry.server.fetchWaterfalls(requests);
                _registry.config.refreshing(_placement.getWaterfallId());
                future.then(new OnRefreshed());
                _registry.handler.postDelayed(_fetchOp, getRefetchDelay());
            }
        };
        _registry.handler.postDelayed(_refreshOp, delay);
    }

    /**
     * Success and failure both mark the waterfall ready in config, so it is not left in the
     * refreshing state.
     */
    private class OnRefreshed extends Mapping<ServerFacade.FetchResult, Void> {

        @Override public Result<Void> map(ServerFacade.FetchResult value) {
            _registry.config.ready(_placement.getWaterfallId());
            return result();
        }

        @Override public Result<Void> recover(Exception exception) {
            _registry.config.ready(_placement.getWaterfallId());
            return fallThrough();
        }

    }

    public long getAfterErrorDelay() {
        return _afterErrorInterval.getInterval();
    }

    public long getRefetchDelay() {
        return DEFAULT_REFRESH_DELAY_MS;
    }

    protected abstract void onLineItemFetched(Listener listener, LineItem lineItem);
    protected abstract void onLineItemExpired(Listener listener, LineItem lineItem);
    /**
     * A no-op by default, called once per show start before the listeners.
     */
    protected void onLineItemStartShow(LineItem lineItem) {};
    protected abstract void onLineItemStartShow(Listener listener, LineItem lineItem);
    protected abstract void onLineItemRewarded(Listener listener, LineItem lineItem);
    protected abstract void onLineItemDismissed(Listener listener, LineItem lineItem);
    protected abstract void onLineItemShowFailed(Listener listener, LineItem lineItem, String errorDescription);

}
