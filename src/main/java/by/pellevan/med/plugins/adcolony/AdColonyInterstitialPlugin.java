/*
 * Loads and shows AdColony interstitials for one line item, acting as the SDK's listener for both
 * the load and the show. Non-RTB loads go through class-wide storage, so a loaded ad outlives the
 * plugin instance that fetched it, while RTB loads stay in _interstitial. fetch must come first
 * because request and expiry callbacks use _fetchListener, and show must precede the opened,
 * closed and clicked callbacks, which use _showListener. Both fetch and show post their work to
 * the main handler.
 */
package by.pellevan.med.plugins.adcolony;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;

final class AdColonyInterstitialPlugin extends AdColonyInterstitialListener
        implements InterstitialPlugin {

    static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdColonyInterstitialPlugin(lineItem, deps);
        }
    };

    /**
     * Shared by every interstitial plugin instance and separate from the banner and rewarded
     * stores.
     */
    private final static PluginAdStorage<AdColonyInterstitial> storage = new PluginAdStorage<>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;
    /**
     * Set on every fill, but show reads it only for RTB line items.
     */
    private AdColonyInterstitial _interstitial;

    private AdColonyInterstitialPlugin(LineItem lineItem_, PluginDeps deps_) {
        _lineItem = lineItem_;
        _deps = deps_;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener_) {
        _fetchListener = fetchListener_;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stored non-RTB ad is reported ready without a request, and its listener is
                // pointed at this instance so that callbacks reach this plugin.
                if (!_lineItem.isRtbLineItem()) {
                    AdColonyInterstitial ad = storage.tryGetAd(_lineItem);
                    if (ad != null) {
                        ad.setListener(AdColonyInterstitialPlugin.this);
                        _fetchListener.itemReady();
                        return;
                    }
                }

                AdColonyAdOptions options = new AdColonyAdOptions();
                // RTB requests pass the bid markup as the adm option.
                if (_lineItem.isRtbLineItem()) {
                    options.setOption("adm", _lineItem.getAdm());
                }
                AdColony.requestInterstitial(_lineItem.getPlacementId(), AdColonyInterstitialPlugin.this, options);
            }
        });
    }

    @Override
    public void show(ShowListener showListener_) {
        _showListener = showListener_;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdColonyInterstitial i;
                // RTB shows the ad this instance loaded; non-RTB takes the ad out of shared
                // storage, so a repeat show without a new fetch fails as null.
                if (_lineItem.isRtbLineItem()) {
                    i = _interstitial;
                } else {
                    i = storage.dequeueAd(_lineItem);
                }

                if (i == null) {
                    _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdColony interstitial is null");
                } else if (i.isExpired()) {
                    _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdColony interstitial is expired");
                } else {
                    i.setListener(AdColonyInterstitialPlugin.this);
                    // The request is reported before show() so that it comes ahead of the start
                    // reported through onOpened.
                    _showListener.interstitialShowRequested();
                    i.show();
                }
            }
        });
    }

    @Override
    public void onRequestFilled(AdColonyInterstitial interstitial) {
        _interstitial = interstitial;

        if (!_lineItem.isRtbLineItem()) {
            // swapAd returns the ad it replaced, which is destroyed so that each line item keeps
            // at most one loaded ad.
            AdColonyInterstitial oldAd = storage.swapAd(_lineItem, interstitial);
            if (oldAd != null) {
                oldAd.destroy();
            }
        }

        _fetchListener.itemReady();
    }

    @Override
    public void onRequestNotFilled(AdColonyZone zone_) {
        _fetchListener.itemNoFill();
    }

    @Override
    public void onOpened(AdColonyInterstitial ad) {
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onClosed(AdColonyInterstitial ad) {
        _showListener.interstitialDismissed();
    }

    @Override
    public void onExpiring(AdColonyInterstitial ad) {
        // Takes the expiring ad out of storage, so a later fetch requests a fresh ad instead of
        // reusing it.
        storage.dequeueAd(_lineItem);
        _fetchListener.itemExpired();
    }

    @Override
    public void onClicked(AdColonyInterstitial ad) {
        _showListener.interstitialClicked();
    }
}
