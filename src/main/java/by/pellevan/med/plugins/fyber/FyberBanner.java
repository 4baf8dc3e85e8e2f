/*
 * Adapts the Inneractive SDK to the mediation banner contract. fetch requests an ad spot for the
 * line item's placement and parks it in a class-wide store keyed by line item. show later dequeues
 * that spot on the main handler, binds it into a new layout and hands the layout to the ad view
 * container. Request callbacks feed the fetch listener, while clicks and the container's shown
 * callback feed the show listener.
 */
package by.pellevan.med.plugins.fyber;

import android.view.View;
import android.widget.RelativeLayout;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMed;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveAdViewEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveAdViewUnitController;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;

public class FyberBanner implements BannerPlugin, InneractiveAdSpot.RequestListener, InneractiveAdViewEventsListener, AdViewContainer.AdViewCallback {

    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FyberBanner(lineItem, deps);
        }
    };

    /**
     * Static, so every FyberBanner instance shares stored spots, looked up by the line item passed
     * to each call.
     */
    private static final PluginAdStorage<InneractiveAdSpot> _storage = new PluginAdStorage<>();

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;
    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private InneractiveAdSpot _spotMain;

    private FyberBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener callback) {
        _fetchListener = callback;

        // An ad already stored for this line item counts as ready, so no new request is made.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.setMediationName("SayMed");
        spot.setMediationVersion(SayMed.SDK_CANONICAL_VERSION);
        InneractiveAdViewUnitController adViewController = new InneractiveAdViewUnitController();
        // This ad view controller is what show later gets back from getSelectedUnitController and
        // casts.
        spot.addUnitController(adViewController);

        InneractiveAdRequest request = new InneractiveAdRequest(_lineItem.getPlacementId());
        // The listener is set before requestAd so the success or failure callback reaches this
        // instance.
        spot.setRequestListener(this);
        spot.requestAd(request);
    }

    @Override
    public void show(AdViewContainer adViewContainer, ShowListener showListener) {
        _showListener = showListener;

        // Dequeueing, view creation and binding all run in a task posted to the main handler, so
        // show returns before the ad is displayed or the failure is reported.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _spotMain = _storage.dequeueAd(_lineItem);

                if (_spotMain == null) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberBanner has no loaded ads");
                    return;
                }

                // The layout is created from the current activity and bound through the spot's ad
                // view controller, which also sends click events to this object.
                RelativeLayout bannerView = new RelativeLayout(_deps.contextReference.getActivity());
                InneractiveAdViewUnitController adViewController = (InneractiveAdViewUnitController)_spotMain.getSelectedUnitController();
                adViewController.setEventsListener(FyberBanner.this);
                adViewController.bindView(bannerView);

                // Passing this as the callback makes the container call onShown once the view is
                // displayed.
                adViewContainer.showAd(bannerView, AdViewContainer.Params.BannerDefault, FyberBanner.this);
            }
        });
    }

    // AD SPOT EVENTS

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // swapAd stores the new spot and returns any spot it replaced for this line item; that one
        // is destroyed so only one loaded spot is kept.
        InneractiveAdSpot supersededSpot = _storage.swapAd(_lineItem, inneractiveAdSpot);

        if (supersededSpot != null)
            supersededSpot.destroy();

        _fetchListener.itemReady();
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode errorCode) {
        // A failed spot is never stored; NO_FILL is reported as no fill, and every other code is
        // mapped through toSayErrorCode.
        inneractiveAdSpot.destroy();

        if (errorCode == InneractiveErrorCode.NO_FILL)
            _fetchListener.itemNoFill();
        else
            _fetchListener.itemFailed(FyberPlugin.toSayErrorCode(errorCode), errorCode.toString());
    }

    // VIEW EVENTS

    @Override public void onAdImpression(InneractiveAdSpot adSpot) { }

    @Override public void onAdExpanded(InneractiveAdSpot adSpot) { }

    @Override public void onAdResized(InneractiveAdSpot adSpot) { }

    @Override public void onAdCollapsed(InneractiveAdSpot adSpot) { }

    @Override public void onAdWillOpenExternalApp(InneractiveAdSpot adSpot) { }

    @Override public void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot) { }

    @Override public void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error) { }

    @Override
    public void onAdClicked(InneractiveAdSpot adSpot) {
        _showListener.bannerClicked();
    }

    @Override
    public void onShown(View v) {
        _showListener.bannerShown(v.getWidth(), v.getHeight());
    }

    @Override
    public void destroy() {
        // Only the spot dequeued by show is released; a spot still held in the shared store is
        // left there.
        if (_spotMain != null)
            _spotMain.destroy();
    }
}
