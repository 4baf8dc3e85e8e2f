/*
 * Adapts Vungle full-screen ads to the interstitial contract. fetch loads the placement if Vungle
 * lists it as valid, and onAdLoad reports ready or no fill depending on whether it can play. show
 * checks again that the ad can play, reports the request, and plays it with a default AdConfig.
 * Playback callbacks are forwarded to the show listener. Errors count as fetch failures until show
 * sets the listener and as show failures afterwards.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

final class VungleInterstitial implements InterstitialPlugin,
        LoadAdCallback,
        PlayAdCallback {
    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new VungleInterstitial(lineItem, deps);
        }
    };

    /**
     * These are volatile so that SDK callbacks on another thread see the listeners that fetch and
     * show set.
     */
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private VungleInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        if (Vungle.getValidPlacements().contains(_lineItem.getPlacementId())) {
            // Results come back through onAdLoad or onError on this object.
            Vungle.loadAd(_lineItem.getPlacementId(), this);
        } else {
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle.getValidPlacements() does't contains " + _lineItem);
        }
    }

    @Override public void onAdLoad(String placementId) {
        // The check uses the line item's placement; a load that still cannot play is reported as
        // no fill.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _fetchListener.itemReady();
        } else {
            _fetchListener.itemNoFill();
        }
    }

    @Override public void onAdStart(String placementId) {
        _deps.log.logEvent(_lineItem, "VungleInterstitial.onAdStart " + placementId);
        _showListener.interstitialShowStarted();
    }

    /**
     * Dismissal goes out only after show has set a listener.
     */
    @Override public void onAdEnd(String placementId) {
        _deps.log.logEvent(_lineItem, "VungleInterstitial.onAdEnd " + placementId);
        if (_showListener != null) {
            _showListener.interstitialDismissed();
        }
    }

    /**
     * The three-argument variant is ignored; dismissal is driven by the one-argument onAdEnd.
     */
    @Override
    public void onAdEnd(String placementId, boolean completed, boolean isCTAClicked) {

    }

    @Override public void onAdClick(String placementId) {
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }

    @Override public void onAdLeftApplication(String placementId) {}

    @Override public void onAdRewarded(String placementId) {}

    @Override public void onAdViewed(String placementId) {}

    /**
     * Because _showListener is set only in show, an error before show is treated as a fetch
     * failure.
     */
    @Override public void onError(String placementId, VungleException e) {
        if (_showListener == null) {
            onFetchError(e);
        } else {
            onShowError(e);
        }
    }

    private void onFetchError(VungleException e) {
        // Only code 1 counts as no fill here; all other codes, 8 included, go through
        // toSayErrorCode as failures.
        switch (e.getExceptionCode()) {
            case 1:
                _fetchListener.itemNoFill();
                break;

            default:
                int sayErrorCode = VunglePlugin.toSayErrorCode(e.getExceptionCode());
                _fetchListener.itemFailed(sayErrorCode, e.toString());
                break;
        }
    }

    private void onShowError(VungleException e) {
        _deps.log.logEvent(_lineItem, "VungleInterstitial.onShowError");
        _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, e.toString());
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;

        // Playability is rechecked at show time because a cached ad may no longer be playable. In
        // that case the failure is reported and playAd is never called.
        if (Vungle.canPlayAd(_lineItem.getPlacementId())) {
            _showListener.interstitialShowRequested();
            Vungle.playAd(_lineItem.getPlacementId(), new AdConfig(), this);
        } else {
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "!Vungle.canPlayAd(_lineItem.getPlacementId()) " + _lineItem);
        }
    }

}
