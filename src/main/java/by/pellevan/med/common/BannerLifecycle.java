/*
 * Turns placement lifecycle events into banner listener calls, reporting only the shown event with
 * the waterfall's banner size; the other hooks are empty. Each time a line item starts showing,
 * its id is stored and a refresh is scheduled on the registry handler after the configured
 * interval, replacing any pending refresh. When the refresh runs, it asks the server to refresh
 * this waterfall with the stored banner id. When that fetch maps a result, the waterfall is
 * prepared for refetching and the placement fetches again.
 */
package by.pellevan.med.common;

import by.pellevan.med.BannerListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.mediation.BannerWaterfall;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.view.BannerSize;

import java.util.Collections;

public final class BannerLifecycle extends PlacementLifecycle<BannerListener> {
    /**
     * Id of the most recently shown line item; read when the refresh request is built.
     */
    private String _shownBannerId;
    private final BannerWaterfall _bannerWaterfall;

    public BannerLifecycle(BannerWaterfall placement, Registry reg) {
        super(placement, reg);
        _bannerWaterfall = placement;
    }

    @Override
    protected void onLineItemFetched(BannerListener listener, LineItem lineItem) {
    }

    // Schedules a waterfall refresh once the banner has been shown for the configured interval
    @Override
    protected void onLineItemStartShow(LineItem lineItem) {
        long interval = _registry.config.getBannerRefreshIntervalMillis();
        _shownBannerId = lineItem.getId();
        // Removing first keeps at most one refresh pending, so showing another banner restarts the
        // interval instead of adding a second refresh.
        _registry.handler.removeCallbacks(_bannerRefreshOp);
        _registry.handler.postDelayed(_bannerRefreshOp, interval);
    }

    @Override
    protected void onLineItemStartShow(BannerListener listener, LineItem lineItem) {
        BannerSize size = _bannerWaterfall.getBannerSize();
        listener.onBannerShown(lineItem, size.width, size.height);
    }

    @Override
    protected void onLineItemExpired(BannerListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemRewarded(BannerListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemDismissed(BannerListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemShowFailed(BannerListener listener, LineItem lineItem, String errorMessage) {
    }

    private final Runnable _bannerRefreshOp = new Runnable() {
        @Override
        public void run() {
            // The request is built when the refresh runs, so it carries the id of the banner shown
            // most recently, not the one that scheduled it.
            WaterfallRequest request = WaterfallRequest.refresh(_placement.getWaterfallId(), _shownBannerId);
            _registry.server.fetchWaterfalls(Collections.singletonList(request)).then(new Mapping<ServerFacade.FetchResult, Void>() {
                @Override
                public Result<Void> map(ServerFacade.FetchResult input) {
                    // The waterfall is prepared for refetching before fetch() starts a new round.
                    _bannerWaterfall.prepareRefetch();
                    _placement.fetch();
                    return result();
                }
            });
        }
    };
}
