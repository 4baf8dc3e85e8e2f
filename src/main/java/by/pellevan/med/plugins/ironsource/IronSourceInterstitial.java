/*
 * Adapts one interstitial line item to the shared IronSource demand-only plugin. fetch registers
 * this object for its placement and starts a bidding or plain load, and the plugin then routes SDK
 * callbacks for that placement back here. Load results go to the fetch listener, and show events
 * go to the show listener set by show. fetch must come before show, because registration happens
 * only in fetch and is undone on load failure, on show failure or when a show finds the ad not
 * ready.
 */
package by.pellevan.med.plugins.ironsource;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

final class IronSourceInterstitial implements InterstitialPlugin, IronSourcePlugin.InterstitialListener {
    /**
     * Factory used by the registry for both plain and bidding interstitial items; the deps
     * argument is not kept.
     */
    final static Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new IronSourceInterstitial(lineItem);
        }
    };

    private final LineItem _lineItem;

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private IronSourceInterstitial(LineItem lineItem) {
        _lineItem = lineItem;
    }

    @Override
    public void fetch(final PluginFetchListener listener) {
        _fetchListener = listener;
        // A registration replaces any earlier listener for the same placement, so callbacks for it
        // go to the latest fetching item.
        IronSourcePlugin.addInterstitialListener(_lineItem.getPlacementId(), this);
        if (_lineItem.isRtbLineItem()) {
            IronSourcePlugin.loadRtbInterstitial(_lineItem.getPlacementId(), _lineItem.getAdm());
        } else {
            IronSourcePlugin.loadInterstitial(_lineItem.getPlacementId());
        }
    }

    @Override
    public void show(ShowListener listener) {
        _showListener = listener;
        // Readiness is asked of the SDK directly; if the ad is not ready, showInterstitial is
        // never called and the failure is reported synchronously with PLUGIN_CANT_SHOW_AD.
        final boolean isInterstitialReady = IronSource.isISDemandOnlyInterstitialReady(_lineItem.getPlacementId());
        if (isInterstitialReady) {
            // Signalled before showInterstitial, because that call can report a show failure
            // synchronously through this object when another show already holds the plugin.
            _showListener.interstitialShowRequested();
            IronSourcePlugin.showInterstitial(_lineItem.getPlacementId());
        } else {
            removeListener();
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("IronSource plugin for %s is not ready", _lineItem.toString()));
        }
    }

    /**
     * Removal is identity-checked in the plugin, so it only unregisters if no newer item has taken
     * over the placement.
     */
    public void removeListener() {
        IronSourcePlugin.removeInterstitialListener(_lineItem.getPlacementId(), this);
    }

    @Override
    public void onInterstitialAdReady() {
        _fetchListener.itemReady();
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        // Unregistered before reporting, so no further callbacks for this placement reach this
        // item after the failure.
        removeListener();

        // A load refused by the plugin arrives as code 509, which counts as no fill and reports
        // itemNoFill rather than itemFailed.
        if (IronSourcePlugin.isNoFillError(ironSourceError)) {
            _fetchListener.itemNoFill();
        } else {
            int errorCode = IronSourcePlugin.toSayErrorCode(ironSourceError);
            String errorMessage = IronSourcePlugin.getErrorMessage(ironSourceError);
            _fetchListener.itemFailed(errorCode, errorMessage);
        }
    }

    @Override
    public void onInterstitialAdOpened() {
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onInterstitialAdClosed() {
        if (_showListener != null) _showListener.interstitialDismissed();
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        // Ignored unless show set a listener; e.g. code 1036 from an overlapping show maps through
        // toSayErrorCode to ILLEGAL_STATE.
        if (_showListener != null) {
            removeListener();
            int errorCode = IronSourcePlugin.toSayErrorCode(ironSourceError);
            String errorMessage = IronSourcePlugin.getErrorMessage(ironSourceError);
            _showListener.interstitialShowFailed(errorCode, errorMessage);
        }
    }

    @Override
    public void onInterstitialAdClicked() {
        if (_showListener != null) _showListener.interstitialClicked();
    }
}
