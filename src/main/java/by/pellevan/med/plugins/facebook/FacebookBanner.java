/*
 * Loads and shows Audience Network banners for one line item. Loaded views go into a storage
 * shared by every instance, so one instance's fetch can serve another's show. fetch either reports
 * a stored ad as ready or builds and loads a new view on the main thread, and onAdLoaded parks
 * that view in storage. show takes a view back out of storage on the main thread, points its
 * events at this instance and places it in the container.
 */
package by.pellevan.med.plugins.facebook;

import android.content.Context;
import android.view.View;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

final class FacebookBanner implements BannerPlugin, AdListener, AdViewContainer.AdViewCallback {

    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FacebookBanner(lineItem, deps);
        }
    };

    /**
     * Static and keyed by line item: a view loaded by one instance stays available to later
     * instances for the same line item until it is dequeued.
     */
    private static final PluginAdStorage<FacebookAdView> _storage
            = new PluginAdStorage<FacebookAdView>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    /**
     * The view this instance last created or took from storage; it is assigned only inside
     * main-handler runnables.
     */
    private FacebookAdView _adViewMain;
    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private FacebookBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;

        // A stored ad ends the fetch at once: no new view is created and no load is started.
        if(_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }

        final String placementId = _lineItem.getPlacementId();
        // In test mode the placement id gets a banner-specific prefix from the mode config before
        // it reaches the SDK.
        final String finalPlacementId = Mode.isNetworkInTestMode(PluginNetwork.Facebook)
                ? Mode.getFacebookPlacementPrefix(AdType.Banner) + placementId
                : placementId;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _adViewMain = new FacebookAdView(
                        _deps.contextReference.getAppContext(), finalPlacementId,
                        AdSize.BANNER_HEIGHT_50, FacebookBanner.this);
                _adViewMain.load();
            }
        });
    }

    @Override
    public void show(final AdViewContainer container, ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The stored view may have been loaded by a different instance, which is why its
                // listener is replaced below before it is shown.
                _adViewMain = _storage.dequeueAd(_lineItem);
                // A missing or invalidated view fails the show, and the message names which of the
                // two cases occurred.
                if(_adViewMain == null || _adViewMain.getAdView().isAdInvalidated()) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("Facebook Banner is %s",
                            (_adViewMain == null ? "null" : "invalidated")));
                    return;
                }

                _adViewMain.setListener(FacebookBanner.this);
                container.showAd(_adViewMain.getAdView(), AdViewContainer.Params.BannerDefault, FacebookBanner.this);
            }
        });
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Load errors go only to the fetch listener: no-fill codes become itemNoFill, and any
        // other code is mapped to a framework code and message.
        if(FacebookPlugin.isNoFillError(adError))   _fetchListener.itemNoFill();
        else    _fetchListener.itemFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // The new view takes this line item's storage slot, and any view it displaces is
        // destroyed.
        final FacebookAdView oldAd = _storage.swapAd(_lineItem, _adViewMain);
        if(oldAd != null)   oldAd.destroy();

        _fetchListener.itemReady();
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.bannerClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }

    @Override
    public void onShown(View v) {
        // Reports the shown view's width and height to the show listener.
        _showListener.bannerShown(v.getWidth(), v.getHeight());
    }

    @Override
    public void destroy() {
        if(_adViewMain != null)   _adViewMain.destroy();
    }

    /**
     * Wraps an SDK AdView and forwards its events to a replaceable listener, so the banner that
     * shows a stored view can take over callbacks from the one that loaded it.
     */
    private static class FacebookAdView implements AdListener {
        private final AdView _adView;
        private volatile AdListener _listener;

        FacebookAdView(Context context, String placementId, AdSize adSize, AdListener listener) {
            _adView = new AdView(context, placementId, adSize);
            _listener = listener;
        }

        void setListener(AdListener listener) {
            _listener = listener;
        }

        void load() {
            // This wrapper, not the outer listener, is registered with the SDK, so setListener can
            // redirect later events.
            final AdView.AdViewLoadConfigBuilder adViewLoadConfigBuilder = _adView.buildLoadAdConfig().withAdListener(this);
            _adView.loadAd(adViewLoadConfigBuilder.build());
        }

        void destroy() {
            _adView.destroy();
        }

        AdView getAdView() {
            return _adView;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            _listener.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            _listener.onAdLoaded(ad);
        }

        @Override
        public void onAdClicked(Ad ad) {
            _listener.onAdClicked(ad);
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            _listener.onLoggingImpression(ad);
        }
    }
}
