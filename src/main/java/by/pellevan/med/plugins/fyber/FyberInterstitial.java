/*
 * Adapts the Inneractive SDK to the mediation interstitial contract. fetch requests a fullscreen
 * ad spot for the line item's placement and stores it in a class-wide store keyed by line item.
 * show dequeues it, checks that it is ready and that an activity exists, attaches event and video
 * listeners and shows it full screen. Request callbacks drive the fetch listener, and impression,
 * click, error and dismiss events drive the show listener.
 */
package by.pellevan.med.plugins.fyber;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMed;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.fyber.inneractive.sdk.external.InneractiveAdRequest;
import com.fyber.inneractive.sdk.external.InneractiveAdSpot;
import com.fyber.inneractive.sdk.external.InneractiveAdSpotManager;
import com.fyber.inneractive.sdk.external.InneractiveErrorCode;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenAdEventsListener;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenUnitController;
import com.fyber.inneractive.sdk.external.InneractiveFullscreenVideoContentController;
import com.fyber.inneractive.sdk.external.InneractiveUnitController;
import com.fyber.inneractive.sdk.external.VideoContentListener;

class FyberInterstitial implements InterstitialPlugin, InneractiveAdSpot.RequestListener, InneractiveFullscreenAdEventsListener, VideoContentListener {

    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FyberInterstitial(lineItem, deps);
        }
    };

    /**
     * Static, so all FyberInterstitial instances share stored spots.
     */
    private static final PluginAdStorage<InneractiveAdSpot> _storage = new PluginAdStorage<>();

    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;
    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private FyberInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;

        // A stored ad for this line item is reported ready at once, without a new request.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        InneractiveAdSpot spot = InneractiveAdSpotManager.get().createSpot();
        spot.setMediationName("SayMed");
        spot.setMediationVersion(SayMed.SDK_CANONICAL_VERSION);

        // show casts getSelectedUnitController back to this fullscreen type.
        InneractiveFullscreenUnitController adViewController = new InneractiveFullscreenUnitController();
        spot.addUnitController(adViewController);

        spot.setRequestListener(this);

        final InneractiveAdRequest request = new InneractiveAdRequest(_lineItem.getPlacementId());
        spot.requestAd(request);
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;

        InneractiveAdSpot spot = _storage.dequeueAd(_lineItem);
        Activity activity = _deps.contextReference.getActivity();
        // A spot that was dequeued but is not ready is destroyed, since it has already left the
        // store.
        if (spot == null || !spot.isReady()) {
            if (spot != null) spot.destroy();
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberInterstitial has no loaded ads");
            return;
        }
        if (activity == null) {
            // With no activity the ready spot is put back into the store, so a later show can
            // still use it.
            _storage.swapAd(_lineItem, spot);
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "FyberInterstitial activity is null");
            return;
        }

        InneractiveFullscreenUnitController adViewController = (InneractiveFullscreenUnitController) spot.getSelectedUnitController();
        adViewController.setEventsListener(this);

        InneractiveFullscreenVideoContentController videoController = new InneractiveFullscreenVideoContentController();
        videoController.setEventsListener(this);
        // The video content controller routes playback events to this object's
        // VideoContentListener methods.
        adViewController.addContentController(videoController);

        // Reported before the SDK show call; later events arrive through the callbacks below.
        _showListener.interstitialShowRequested();
        adViewController.show(activity);
    }

    // AD SPOT EVENTS

    @Override
    public void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot) {
        // The previous spot for this line item, if any, is destroyed so the store keeps one loaded
        // spot.
        InneractiveAdSpot supersededSpot = _storage.swapAd(_lineItem, inneractiveAdSpot);

        if (supersededSpot != null)
            supersededSpot.destroy();

        _fetchListener.itemReady();
    }

    @Override
    public void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode errorCode) {
        // Failed spots are destroyed; NO_FILL is reported as no fill, every other code through
        // toSayErrorCode, so CONNECTION_TIMEOUT becomes PLUGIN_NETWORK_ERROR.
        inneractiveAdSpot.destroy();

        if (errorCode == InneractiveErrorCode.NO_FILL)
            _fetchListener.itemNoFill();
        else
            _fetchListener.itemFailed(FyberPlugin.toSayErrorCode(errorCode), errorCode.toString());
    }

    @Override
    public void onAdImpression(InneractiveAdSpot inneractiveAdSpot) {
        // The impression event is what reports the show as started.
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClicked(InneractiveAdSpot inneractiveAdSpot) {
        _showListener.interstitialClicked();
    }

    @Override
    public void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError) {
        _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, adDisplayError.getMessage());
    }

    @Override
    public void onAdDismissed(final InneractiveAdSpot inneractiveAdSpot) {
        _showListener.interstitialDismissed();

        // The spot is destroyed on the main handler 10000 ms after dismissal rather than at once;
        // the dismissal itself is reported first.
        _deps.mainHandler.postDelayed(
                new Runnable() {
                    @Override public void run() { inneractiveAdSpot.destroy(); }
                },
                10000L
        );
    }

    @Override
    public void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot) {

    }

    @Override
    public void onProgress(int totalSeconds, int position) { }

    @Override
    public void onCompleted() { }

    @Override
    @Deprecated
    public void onPlayerError() { }
}
