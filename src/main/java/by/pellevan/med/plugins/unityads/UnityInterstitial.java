/*
 * Fetches and shows Unity interstitials for one placement by subscribing to UnityPlugin events
 * keyed by the placement id. fetch registers this instance and starts the load. Until show sets
 * _showListener, ready, no-fill, fetch-error and expiry events go to _fetchListener. After that,
 * those events are ignored and only show events act. The subscription is dropped on no fill, fetch
 * error or expiry before show, and on a not-ready show, a show error or a finish. _isShowFinished
 * lets only the first of a show error or a finish report an outcome.
 */
package by.pellevan.med.plugins.unityads;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

final class UnityInterstitial implements InterstitialPlugin, UnityPluginListener {

    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {

        @Override
        public InterstitialPlugin create(final LineItem lineItem, final PluginDeps deps) {
            return new UnityInterstitial(lineItem, deps);
        }
    };

    /**
     * Never reset, so one instance reports at most one outcome from onUnityAdsShowError and
     * onUnityAdsFinish together.
     */
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);

    private volatile PluginFetchListener _fetchListener;

    private volatile InterstitialPlugin.ShowListener _showListener;

    private final PluginDeps _deps;

    private final LineItem _lineItem;

    private UnityInterstitial(final LineItem lineItem, final PluginDeps pluginDeps) {
        _deps = pluginDeps;
        _lineItem = lineItem;
    }

    @Override
    public void fetch(final PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        // The subscription is made before load so that load events for the placement reach this
        // instance.
        UnityPlugin.addListener(_lineItem.getPlacementId(), this);
        UnityPlugin.load(_lineItem.getPlacementId());
    }

    @Override
    public void show(final ShowListener showListener) {
        _showListener = showListener;

        // When ready, the ordinal is set and show requested is reported before UnityPlugin.show is
        // called. Otherwise the instance unsubscribes, records a missed impression and fails with
        // the line item text and UnityPlugin's reason.
        if(UnityPlugin.isReady(_lineItem.getPlacementId())) {
            UnityPlugin.setOrdinal(_deps.contextReference.getAppContext());
            _showListener.interstitialShowRequested();
            UnityPlugin.show(_deps.contextReference.getActivity(), _lineItem.getPlacementId());
        } else {
            removeListener();
            UnityPlugin.setMissedImpressionOrdinal(_deps.contextReference.getAppContext());
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("Unity %s is not ready to show."
                    + " Reason: %s", _lineItem.toString(), getNotReadyReason()));
        }
    }

    private String getNotReadyReason(){
        return UnityPlugin.getNotReadyReason(_lineItem.getPlacementId());
    }

    /**
     * Unsubscribes this instance from its placement's events.
     */
    public void removeListener() {
        UnityPlugin.removeListener(_lineItem.getPlacementId(), this);
    }

    @Override
    public void onUnityAdsClick() {
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }

    @Override
    public void onUnityAdsExpired() {
        // Expiry counts only before show. Once show has started, the ad in hand is not treated as
        // expired.
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemExpired();
        }
    }

    @Override
    public void onUnityAdsReady() {
        // Ready does not unsubscribe, because the later show events still need this subscription.
        if (_showListener == null) {
            _fetchListener.itemReady();
        }
    }

    @Override
    public void onUnityAdsNoFill() {
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemNoFill();
        }
    }

    @Override
    public void onUnityAdsFetchError(String message) {
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, message);
        }
    }

    @Override
    public void onUnityAdsShowError(UnityAds.UnityAdsError error, String message) {
        // Show errors are ignored until show has set _showListener.
        if (_showListener == null) {
            return;
        }

        // The first caller flips false to true and goes on. For example, if the ad finishes first,
        // a later show error fails the compareAndSet here and returns.
        if (!_isShowFinished.compareAndSet(false, true)) {
            return;
        }

        removeListener();
        final String errorMessage = String.format("%s: %s", error.toString(), message);
        // The Unity error is mapped by UnityPlugin.toSayErrorCode, and the message reads as
        // "<error>: <message>".
        _showListener.interstitialShowFailed(UnityPlugin.toSayErrorCode(error), errorMessage);
    }

    @Override
    public void onUnityAdsStart() {
        if (_showListener != null) {
            _showListener.interstitialShowStarted();
        }
    }

    @Override
    public void onUnityAdsFinish(UnityAds.FinishState state) {
        if (_showListener == null) {
            return;
        }

        if (!_isShowFinished.compareAndSet(false, true)) {
            return;
        }

        // ERROR becomes a show failure, while SKIPPED and COMPLETED both count as a dismissal. Any
        // other state throws.
        switch (state) {
            case ERROR:
                removeListener();
                _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "UnityAds.FinishState " + state.toString());
                break;

            case SKIPPED:
            case COMPLETED:
                removeListener();
                _showListener.interstitialDismissed();
                break;

            default:
                throw new IllegalStateException(
                        String.format("Unknown UnityAds.FinishState %s", state.toString()));
        }
    }
}
