/*
 * Adapts Vungle banners to the mediation banner contract. fetch first checks that the placement is
 * one Vungle lists as valid. It then reports ready at once if a BANNER-size ad is already
 * playable, and otherwise loads one with this object as the callback. show does its view work on
 * the main handler: it destroys whatever banner another instance is displaying, wraps the new
 * VungleBanner in a transparent layout that forwards visibility, and hands that layout to the
 * container. Errors go to the fetch or show listener depending on whether show has run, and
 * destroy tears the views down once.
 */
package by.pellevan.med.plugins.vungle;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.vungle.warren.AdConfig;
import com.vungle.warren.Banners;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleBanner;
import com.vungle.warren.error.VungleException;

final class VungleBannerPlugin implements BannerPlugin,
        LoadAdCallback,
        PlayAdCallback,
        AdViewContainer.AdViewCallback {
    /**
     * The constructor is private, so this factory is the only way to create a plugin, one per line
     * item.
     */
    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new VungleBannerPlugin(lineItem, deps);
        }
    };

    /**
     * Shared by every instance: the plugin whose banner is currently on screen. It is set only
     * after getBanner succeeds in show, and the next show destroys it, so this class keeps at most
     * one Vungle banner displayed. It is read and written only inside the runnable posted to the
     * main handler.
     */
    private static VungleBannerPlugin _displayingBanner = null;

    /**
     * Stays null until show is called, and onError relies on that to tell fetch errors from show
     * errors.
     */
    private ShowListener _showListener;
    private PluginFetchListener _fetchListener;
    private VungleBanner _vungleBanner;
    /**
     * Makes destroy run its teardown at most once.
     */
    private boolean _destroyed = false;

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private VungleBannerPlugin(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        // Only placements known to the initialised SDK are loaded; any other placement fails as a
        // configuration error without a load attempt.
        if (Vungle.getValidPlacements().contains(_lineItem.getPlacementId())) {
            // An ad that is already cached for this placement and size is reported ready with no
            // new load.
            if (Banners.canPlayAd(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER)) {
                _fetchListener.itemReady();
            } else {
                // The SDK answers through onAdLoad or onError on this object.
                Banners.loadBanner(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER, this);
            }
        } else {
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle.getValidPlacements() does't contains " + _lineItem);
        }
    }

    /**
     * Checks playability of the line item's placement rather than the placementId argument; a load
     * that still cannot play counts as no fill.
     */
    @Override public void onAdLoad(String placementId) {
        if (Banners.canPlayAd(_lineItem.getPlacementId(), AdConfig.AdSize.BANNER)) {
            _fetchListener.itemReady();
        } else {
            _fetchListener.itemNoFill();
        }
    }

    @Override public void onAdStart(String placementId) {}

    @Override public void onAdEnd(String placementId) {}

    @Override public void onAdRewarded(String placementId) {}

    @Override public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {}

    @Override public void onAdViewed(String placementId) {}

    /**
     * Clicks that arrive before show are dropped because there is no listener yet.
     */
    @Override public void onAdClick(String id) {
        if (_showListener != null) {
            _showListener.bannerClicked();
        }
    }

    @Override public void onAdLeftApplication(String id) {}

    /**
     * Any error before show counts as a fetch failure, and any error after it as a show failure,
     * even one from a late load.
     */
    @Override public void onError(String placementId, VungleException e) {
        if (_showListener == null) {
            onFetchError(e);
        } else {
            onShowError(e);
        }
    }

    /**
     * Codes 1 and 8 are reported as no fill; every other code is translated by
     * VunglePlugin.toSayErrorCode, with the exception text as the message.
     */
    private void onFetchError(VungleException e) {
        switch (e.getExceptionCode()) {
            case 1:
            case 8:
                _fetchListener.itemNoFill();
                break;

            default:
                int sayErrorCode = VunglePlugin.toSayErrorCode(e.getExceptionCode());
                _fetchListener.itemFailed(sayErrorCode, e.toString());
                break;
        }
    }

    private void onShowError(VungleException e) {
        _showListener.bannerShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, e.toString());
    }

    @Override public void show(final AdViewContainer adViewContainer, ShowListener showListener) {
        // The listener is stored before posting, so errors from here on are routed to show failure
        // even before the posted work runs.
        _showListener = showListener;

        // show returns at once; the banner is created and attached later on the main handler.
        _deps.mainHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        if (_displayingBanner != null) {
                            _displayingBanner.destroy();
                            _displayingBanner = null;
                        }
                        _vungleBanner = Banners.getBanner(
                                _lineItem.getPlacementId(),
                                AdConfig.AdSize.BANNER,
                                VungleBannerPlugin.this
                        );

                        // A null banner reports PLUGIN_CANT_SHOW_AD, and _displayingBanner stays
                        // cleared.
                        if (_vungleBanner == null) {
                            _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Can't get vungle banner");
                            return;
                        }

                        _displayingBanner = VungleBannerPlugin.this;

                        // The wrapper tells the banner it is visible only when the visibility it
                        // receives is VISIBLE, so hidden or gone containers mark the ad as not
                        // visible.
                        ViewGroup adView = new RelativeLayout(_deps.contextReference.getAppContext()) {
                            @Override protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
                                super.onVisibilityChanged(changedView, visibility);
                                _vungleBanner.setAdVisibility(visibility == View.VISIBLE);
                            }
                        };

                        adView.setBackgroundColor(Color.TRANSPARENT);
                        adView.addView(_vungleBanner);

                        // Passing this as the callback makes the container call onShown.
                        adViewContainer.showAd(adView,  AdViewContainer.Params.BannerDefault, VungleBannerPlugin.this);
                    }
                }
        );
    }

    @Override public void onShown(View view) {
        // The reported size is the shown view's current width and height in pixels.
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    @Override
    public void destroy() {
        // Does nothing if destroy already ran or if show never obtained a banner.
        if (_destroyed || _vungleBanner == null) {
            return;
        }

        _destroyed = true;

        // The views are detached before the SDK ad is destroyed.
        removeAd();
        _vungleBanner.destroyAd();
    }

    /**
     * Removes the banner from its wrapper, then the wrapper from its own parent, and stops at the
     * first missing parent.
     */
    private void removeAd() {
        ViewGroup outerAdContainer = (ViewGroup) _vungleBanner.getParent();
        if (outerAdContainer == null) {
            return;
        }

        outerAdContainer.removeView(_vungleBanner);

        ViewGroup adContainer = (ViewGroup) outerAdContainer.getParent();
        if (adContainer == null) {
            return;
        }

        adContainer.removeView(outerAdContainer);
    }
}
