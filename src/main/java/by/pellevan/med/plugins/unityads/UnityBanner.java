/*
 * Loads Unity banner views for one line item and puts them into a container. fetch posts _fetchOp
 * to _deps.mainHandler, which builds a BannerView for the placement and starts its load.
 * onBannerLoaded parks the view in the static _storage under the line item and reports ready. show
 * later takes the view out of storage on the same handler, rebinds its callbacks to this instance
 * and hands it to the container, whose onShown callback reports the size. Because _storage is
 * static, a view loaded by one instance can be shown by another with the same line item.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;
import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.unity3d.services.banners.BannerErrorCode;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;

final class UnityBanner implements BannerPlugin, BannerView.IListener, AdViewContainer.AdViewCallback {

    static final BannerPlugin.Factory factory = new BannerPlugin.Factory() {

        @Override
        public BannerPlugin create(final LineItem lineItem, final PluginDeps deps) {
            return new UnityBanner(lineItem, deps);
        }
    };

    /**
     * Shared by all instances and keyed by LineItem; onBannerLoaded writes to it and show takes
     * from it.
     */
    private static final PluginAdStorage<BannerView> _storage = new PluginAdStorage<BannerView>();

    /**
     * One size for every fetch, taken from the container's banner width and height.
     */
    private static final UnityBannerSize BANNER = new UnityBannerSize(AdViewContainer.Params.BANNER_WIDTH, AdViewContainer.Params.BANNER_HEIGHT);

    private final PluginDeps _deps;

    private final LineItem _lineItem;

    private volatile PluginFetchListener _fetchListener;

    private volatile ShowListener _showListener;

    private BannerView _viewMain;

    private final Runnable _fetchOp = new Runnable() {

        @Override
        public void run() {
            final Activity activity = _deps.contextReference.getActivity();
            // Without an activity no view can be built, so the fetch ends as no fill rather than
            // as a failure.
            if (activity == null) {
                _fetchListener.itemNoFill();
                return;
            }

            // Create and Configure AdView
            final BannerView view = new BannerView(activity, _lineItem.getPlacementId(), BANNER);
            // The listener is set before load so that the load result reaches this instance's
            // _fetchListener.
            view.setListener(UnityBanner.this);
            view.load();
        }
    };

    private UnityBanner(final LineItem lineItem, final PluginDeps pluginDeps) {
        _lineItem = lineItem;
        _deps = pluginDeps;
    }

    @Override
    public void fetch(final PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _deps.mainHandler.post(_fetchOp);
    }

    @Override
    public void show(final AdViewContainer container, final ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The dequeued view is kept in _viewMain so that destroy can release it later.
                _viewMain = _storage.dequeueAd(_lineItem);

                if (_viewMain == null) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Unity has no loaded banner");
                    return;
                }

                // The stored view may have been loaded by another instance, so it is rebound here
                // and its clicks reach this instance's _showListener.
                _viewMain.setListener(UnityBanner.this);
                container.showAd(_viewMain, AdViewContainer.Params.BannerDefault, UnityBanner.this);
            }
        });
    }

    @Override
    public void onBannerLoaded(final BannerView ad) {
        // swapAd returns the view it replaces; that older view is destroyed so only the newest
        // load is kept.
        final BannerView prevAd = _storage.swapAd(_lineItem, ad);
        if (prevAd != null) {
            prevAd.destroy();
        }

        _fetchListener.itemReady();
    }

    @Override
    public void onBannerLeftApplication(final BannerView ad) {
    }

    @Override
    public void onBannerClick(final BannerView ad) {
        // Clicks can come from a view whose instance never had show called, so a null listener is
        // skipped.
        if (_showListener != null) {
            _showListener.bannerClicked();
        }
    }

    @Override
    public void onBannerFailedToLoad(final BannerView ad, final BannerErrorInfo errorInfo) {
        // Only NO_FILL counts as no fill; every other code becomes an internal error whose text
        // carries the code and Unity's message.
        if (errorInfo.errorCode == BannerErrorCode.NO_FILL) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR,
                    String.format("Unity errorCode: %s, errorMessage: %s",
                            errorInfo.errorCode.toString(), errorInfo.errorMessage));
        }
    }

    @Override
    public void onShown(final View view) {
        // Reports the view's width and height at the moment the container calls back.
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void destroy() {
        // Only a view taken by show is destroyed here; a view still waiting in _storage is left
        // alone.
        if (_viewMain != null) {
            _viewMain.destroy();
        }
    }

}
