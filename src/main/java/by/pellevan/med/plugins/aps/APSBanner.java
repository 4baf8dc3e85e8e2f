/*
 * Shows an APS bid as a banner. fetch builds a DTBAdView on the main handler and loads it from the
 * render map that APSAdService stored in the LineItem. When the view loads, the fetch listener is
 * told and this object registers with the ad service for expiry, which it passes on as
 * itemExpired. show reports the line item as shown, places the view in the container, and then
 * marks it consumed so the service starts bidding for the next ad. Click and shown events go to
 * the show listener.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.amazon.device.ads.DTBAdBannerListener;
import com.amazon.device.ads.DTBAdView;

import java.util.Map;

public class APSBanner implements BannerPlugin, DTBAdBannerListener, AdViewContainer.AdViewCallback,
        APSAdService.ExpirationListener {

    static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new APSBanner(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private BannerPlugin.ShowListener _showListener;
    private PluginFetchListener _fetchListener;

    private DTBAdView _adView;

    private APSBanner(LineItem lineItem, PluginDeps deps) {
        this._lineItem = lineItem;
        this._deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        this._fetchListener = fetchListener;

        // The view needs an Activity. Without one, the fetch ends as a no-fill and no view is
        // created.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = _deps.contextReference.getActivity();
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }

                _adView = new DTBAdView(activity, APSBanner.this);

                Map<String, Object> renderMap = APSAdService.getRenderMap(_lineItem);
                _adView.fetchAd(renderMap);
            }
        });
    }

    @Override
    public void show(final AdViewContainer container, BannerPlugin.ShowListener showListener) {
        this._showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // No view exists when fetch found no Activity.
                if (_adView == null) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "APS banner has no created view");
                    return;
                }

                // Reporting the ad as shown before showAd clears the fill and the expiry listener,
                // so expiry no longer fires for this view. Marking it consumed afterwards requests
                // the next bid.
                APSPlugin.adService.onLineItemShown(_lineItem);

                container.showAd(_adView, AdViewContainer.Params.BannerDefault, APSBanner.this);

                APSPlugin.adService.onLineItemConsumed(_lineItem);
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
        _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "APS failed to load banner");
    }

    @Override
    public void onAdClicked(View adView) {
        _showListener.bannerClicked();
    }

    /**
     * The show listener gets the view's own width and height, which are replaced whenever an
     * Activity is available.
     */
    @Override
    public void onShown(View adView) {
        Activity activity = _deps.contextReference.getActivity();
        int width = adView.getWidth();
        int height = adView.getHeight();
        if (activity != null) {
            // report the default banner size when an activity is available
            width = AdViewContainer.Params.BannerDefault.getRealWidth(activity);
            height = AdViewContainer.Params.BannerDefault.getRealHeight(activity);
        }
        _showListener.bannerShown(width, height);
    }

    @Override
    public void destroy() {
        // Does nothing when fetch never created the view.
        if (_adView != null) {
            _adView.destroy();
        }
    }

    @Override
    public void onAdOpen(View adView) {}

    @Override
    public void onAdLeftApplication(View adView) {}

    @Override
    public void onImpressionFired(View adView) {}

    @Override
    public void onAdClosed(View adView) {}

    @Override
    public void onExpired() {
        _fetchListener.itemExpired();
    }
}
