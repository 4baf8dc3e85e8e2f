/*
 * Wraps AdColony banner views for the mediation core. fetch either reuses a view held in the
 * class-wide storage or requests a new one, and the SDK answers through the listener methods this
 * class overrides. Both fetch and show post their work to the main handler. For RTB line items the
 * storage is skipped and the loaded view is kept only in _adColonyBanner. fetch must run before
 * request callbacks arrive, since they use _fetchListener, and show must run before click or shown
 * callbacks, which use _showListener.
 */
package by.pellevan.med.plugins.adcolony;

import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyZone;

final class AdColonyBannerPlugin extends AdColonyAdViewListener
        implements BannerPlugin, AdViewContainer.AdViewCallback {

    /**
     * Registered with the plugin registry; each call builds a new plugin bound to one line item
     * and its dependencies.
     */
    static final Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdColonyBannerPlugin(lineItem, deps);
        }
    };

    /**
     * Static, so it is shared by every banner plugin instance: a view loaded for a non-RTB line
     * item by one instance can be taken by a later instance for the same line item.
     */
    private final static PluginAdStorage<AdColonyAdView> storage = new PluginAdStorage<>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;
    /**
     * Set by onRequestFilled; for non-RTB items show overwrites it with whatever storage dequeues,
     * and destroy acts on its current value.
     */
    private AdColonyAdView _adColonyBanner;

    private AdColonyBannerPlugin(LineItem lineItem_, PluginDeps deps_) {
        _lineItem = lineItem_;
        _deps = deps_;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener_) {
        _fetchListener = fetchListener_;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stored non-RTB view is reported ready at once without a new request; its
                // listener is pointed at this instance so later callbacks reach this plugin's
                // listeners.
                if (!_lineItem.isRtbLineItem()) {
                    AdColonyAdView adView = storage.tryGetAd(_lineItem);
                    if (adView != null) {
                        adView.setListener(AdColonyBannerPlugin.this);
                        _fetchListener.itemReady();
                        return;
                    }
                }

                AdColonyAdOptions options = new AdColonyAdOptions();
                // RTB requests carry the bid markup as the adm option, while non-RTB requests send
                // empty options.
                if (_lineItem.isRtbLineItem()) {
                    options.setOption("adm", _lineItem.getAdm());
                }
                AdColony.requestAdView(_lineItem.getPlacementId(), AdColonyBannerPlugin.this, AdColonyAdSize.BANNER, options);
            }
        });
    }

    @Override
    public void show(AdViewContainer adContainer, ShowListener showListener_) {
        _showListener = showListener_;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Non-RTB views are removed from shared storage here, so a second show for the
                // same line item without a new fetch finds nothing.
                if (!_lineItem.isRtbLineItem()) {
                    _adColonyBanner = storage.dequeueAd(_lineItem);
                }
                if (_adColonyBanner == null) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdColony has no loaded interstitial");
                } else {
                    // Rebound because the view may have been loaded by another instance whose
                    // listeners belong to an earlier round.
                    _adColonyBanner.setListener(AdColonyBannerPlugin.this);
                    adContainer.showAd(_adColonyBanner, AdViewContainer.Params.BannerDefault, AdColonyBannerPlugin.this);
                }
            }
        });
    }

    @Override
    public void onRequestFilled(AdColonyAdView adView) {
        _adColonyBanner = adView;

        if (!_lineItem.isRtbLineItem()) {
            // swapAd hands back the view this one replaced, which is destroyed so that each line
            // item keeps at most one loaded view.
            AdColonyAdView oldAd = storage.swapAd(_lineItem, adView);
            if (oldAd != null) {
                oldAd.destroy();
            }
        }

        _fetchListener.itemReady();
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone) {
        _fetchListener.itemNoFill();
    }

    @Override
    public void onClicked(AdColonyAdView ad) {
        _showListener.bannerClicked();
    }

    @Override
    public void onShown(View v) {
        // Reports the size of the view the SDK says it displayed, read through getWidth and
        // getHeight.
        _showListener.bannerShown(v.getWidth(), v.getHeight());
    }

    @Override
    public void destroy() {
        // Only the view last assigned to this instance is destroyed; views still held in storage
        // stay alive.
        if (_adColonyBanner != null) {
            _adColonyBanner.destroy();
        }
    }
}
