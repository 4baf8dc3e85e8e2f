/*
 * Adapts the AppLovin SDK's banner ad to the mediation banner plugin contract. fetch asks the
 * shared SDK for an ad. The SDK answers through adReceived or failedToReceiveAd, which put the ad
 * into storage shared by all banner instances, keyed by line item, and report to the fetch
 * listener. show later runs on the main handler, takes the stored ad out, builds an AppLovinAdView
 * and hands it to the container. The container's onShown callback and the SDK's click and
 * display-error callbacks are forwarded to the show listener. fetch must run before show, since
 * fetch sets the SDK reference the view is built from.
 */
package by.pellevan.med.plugins.applovin;

import android.text.TextUtils;
import android.view.View;

import androidx.annotation.UiThread;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

final class AppLovinBanner implements BannerPlugin, AppLovinAdLoadListener, AppLovinAdClickListener,
        AppLovinAdViewEventListener, AdViewContainer.AdViewCallback {
    /**
     * Listed in AppLovinPlugin.register; each create call builds a fresh instance bound to one
     * line item and its dependencies.
     */
    public static BannerPlugin.Factory factory = new BannerPlugin.Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinBanner(lineItem, deps);
        }
    };

    /**
     * Static, so an ad fetched by one instance can be shown by another instance with the same line
     * item.
     */
    private static final PluginAdStorage<AppLovinAd> _storage = new PluginAdStorage<>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    /**
     * Volatile because fetch, the SDK callbacks and the posted main-handler runnable read and
     * write these.
     */
    private volatile AppLovinSdk _sdk;
    private volatile PluginFetchListener _fetchListener;
    private volatile BannerPlugin.ShowListener _showListener;

    /**
     * Only assigned inside the main-thread runnable, and stays null until a show gets as far as
     * creating the view, which is why destroy checks it.
     */
    private AppLovinAdView _viewMain = null;

    private AppLovinBanner(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _sdk = AppLovinPlugin.getInstance();
        // A disabled SDK ends the fetch with no fill rather than an error, and no load request is
        // sent.
        if (AppLovinPlugin.isDisabled()) {
            _fetchListener.itemNoFill();
            return;
        }
        // An ad already waiting in storage for this line item counts as ready, so no second
        // request is made.
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }
        // An empty placement id falls back to a plain banner-size request; any other value is used
        // as an AppLovin zone id.
        if (TextUtils.isEmpty(_lineItem.getPlacementId())) {
            _sdk.getAdService().loadNextAd(AppLovinAdSize.BANNER, this);
        } else {
            _sdk.getAdService().loadNextAdForZoneId(_lineItem.getPlacementId(), this);
        }
    }

    @Override
    public void show(final AdViewContainer adViewContainer, final BannerPlugin.ShowListener showListener) {
        _showListener = showListener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // dequeueAd takes the ad out, so one fetched ad is rendered at most once; a second
                // show without a new fetch falls through to the failure below.
                final AppLovinAd ad = _storage.dequeueAd(_lineItem);
                if (ad != null) {
                    createViewOnMain();
                    if (_viewMain != null) {
                        _viewMain.renderAd(ad);
                        // Passing this as the callback is what routes the container's onShown back
                        // to the show listener.
                        adViewContainer.showAd(_viewMain, AdViewContainer.Params.BannerDefault, AppLovinBanner.this);
                        return;
                    }
                }
                // Reached both when storage held no ad and when the view was not created.
                showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AppLovin AppLovinAdView is not created");
            }
        });
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        // The ad is stored before itemReady fires, so a show triggered from that callback can
        // already find it.
        _storage.swapAd(_lineItem, ad);
        _fetchListener.itemReady();
    }

    @UiThread
    private void createViewOnMain() {
        // Built with the activity from the context reference, not the application context.
        AppLovinAdView view = new AppLovinAdView(_sdk, AppLovinAdSize.BANNER, _deps.contextReference.getActivity());
        view.setAdClickListener(this);
        view.setAdViewEventListener(this);
        _viewMain = view;
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // No-fill codes are reported apart from failures; any other code is mapped through
        // toSayErrorCode and also echoed in the message.
        if (AppLovinPlugin.isNoFill(errorCode)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AppLovinPlugin.toSayErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        _showListener.bannerClicked();
    }

    @Override
    public void adFailedToDisplay(AppLovinAd appLovinAd, AppLovinAdView appLovinAdView, AppLovinAdViewDisplayErrorCode code) {
        _showListener.bannerShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "AppLovinAdViewDisplayErrorCode " + code.toString());
    }

    @Override
    public void onShown(View view) {
        // Reports the view's width and height as they are when the container calls onShown.
        _showListener.bannerShown(view.getWidth(), view.getHeight());
    }

    /**
     * The fullscreen and leave-application events are not forwarded to the show listener.
     */
    @Override
    public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void adLeftApplication(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView) {
    }

    @Override
    public void destroy() {
        // If show never created a view, there is nothing to release.
        if (_viewMain != null) {
            _viewMain.destroy();
        }
    }
}
