/*
 * Shows an APS bid as a full-screen interstitial. fetch creates a DTBAdInterstitial on the main
 * handler and loads it from the render map stored in the LineItem. onAdLoaded reports ready and
 * registers with APSAdService for expiry. show asks the SDK to display the ad. Opening marks the
 * line item shown, and closing or a failed display marks it consumed so the service bids again.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.amazon.device.ads.DTBAdInterstitial;
import com.amazon.device.ads.DTBAdInterstitialListener;

import java.util.Map;

final class APSInterstitial implements InterstitialPlugin, DTBAdInterstitialListener, APSAdService.ExpirationListener {

    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new APSInterstitial(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private PluginFetchListener _fetchListener;
    private InterstitialPlugin.ShowListener _showListener;

    private DTBAdInterstitial _interstitial;

    private APSInterstitial(LineItem lineItem, PluginDeps deps) {
        super();
        this._lineItem = lineItem;
        this._deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        this._fetchListener = fetchListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                // Without an Activity no ad can be built, so the fetch ends as a no-fill.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                _interstitial = new DTBAdInterstitial(activity, APSInterstitial.this);

                Map<String, Object> renderMap = APSAdService.getRenderMap(_lineItem);

                _interstitial.fetchAd(renderMap);
            }
        });
    }

    @Override
    public void show(InterstitialPlugin.ShowListener showListener) {
        this._showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Still null when fetch found no Activity.
                if (_interstitial == null) {
                    _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "APS interstitial has no create ad");
                    return;
                }

                _showListener.interstitialShowRequested();
                _interstitial.show();
            }
        });
    }

    @Override
    public void onAdLoaded(View adView) {
        _fetchListener.itemReady();

        APSPlugin.adService.onLineItemLoaded(_lineItem, this);
    }

    @Override
    public void onAdFailed(View adView) {
        // _showListener is set only by show, so null means this failure belongs to loading and
        // goes to the fetch listener. Otherwise the display failed, and the line item is consumed
        // to start the next bid.
        if (_showListener == null) {
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "APS failed to load interstitial");
            return;
        }

        APSPlugin.adService.onLineItemConsumed(_lineItem);

        _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "APS failed to show interstitial");
    }

    @Override
    public void onAdClicked(View adView) {
        _showListener.interstitialClicked();
    }

    @Override
    public void onAdOpen(View adView) {
        // Clears the fill and the expiry listener, so this ad is not reported expired while it is
        // on screen.
        APSPlugin.adService.onLineItemShown(_lineItem);

        _showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClosed(View adView) {
        // Consuming the line item after close starts the next bid request before the dismissal is
        // reported.
        APSPlugin.adService.onLineItemConsumed(_lineItem);

        _showListener.interstitialDismissed();
    }

    @Override
    public void onAdLeftApplication(View adView) {}

    @Override
    public void onImpressionFired(View adView) {}

    @Override
    public void onExpired() {
        _fetchListener.itemExpired();
    }
}
