/*
 * Loads and shows AdColony ads as rewarded items for one line item, using the same interstitial ad
 * type and flow as the interstitial plugin but reporting rewarded events. Non-RTB ads pass through
 * class-wide storage, while RTB ads stay in _interstitial. show also registers this instance as
 * the global AdColony reward listener, and onReward forwards the grant. fetch must precede request
 * and expiry callbacks, and show must precede opened, closed, clicked and reward callbacks,
 * because each uses the listener its caller stored.
 */
package by.pellevan.med.plugins.adcolony;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;

final class AdColonyRewardedPlugin extends AdColonyInterstitialListener
        implements RewardedPlugin, AdColonyRewardListener {

    static final Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AdColonyRewardedPlugin(lineItem, deps);
        }
    };

    /**
     * Kept apart from the interstitial plugin's store, so ads loaded for rewarded and interstitial
     * line items never mix.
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

    private AdColonyRewardedPlugin(LineItem lineItem_, PluginDeps deps_) {
        _lineItem = lineItem_;
        _deps = deps_;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener_) {
        _fetchListener = fetchListener_;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!_lineItem.isRtbLineItem()) {
                    // A stored non-RTB ad is reported ready without a request, and its listener is
                    // pointed at this instance so that callbacks reach this plugin.
                    AdColonyInterstitial ad = storage.tryGetAd(_lineItem);
                    if (ad != null) {
                        ad.setListener(AdColonyRewardedPlugin.this);
                        _fetchListener.itemReady();
                        return;
                    }
                }

                AdColonyAdOptions options = new AdColonyAdOptions();
                // RTB requests pass the bid markup as the adm option.
                if (_lineItem.isRtbLineItem()) {
                    options.setOption("adm", _lineItem.getAdm());
                }
                AdColony.requestInterstitial(_lineItem.getPlacementId(), AdColonyRewardedPlugin.this, options);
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
                // RTB uses this instance's own ad; non-RTB takes it out of shared storage, so a
                // repeat show without a new fetch fails as null.
                if (_lineItem.isRtbLineItem()) {
                    i = _interstitial;
                } else {
                    i = storage.dequeueAd(_lineItem);
                }

                if (i == null) {
                    _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdColony rewarded is null");
                } else if (i.isExpired()) {
                    _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdColony rewarded is expired");
                } else {
                    i.setListener(AdColonyRewardedPlugin.this);
                    // The reward listener is set on the AdColony class rather than on the ad, so
                    // it is shared process-wide; setting it at each show points rewards at the
                    // plugin whose ad is being shown.
                    AdColony.setRewardListener(AdColonyRewardedPlugin.this);
                    _showListener.rewardedShowRequested();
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
        _showListener.rewardedShowStarted();
    }

    @Override
    public void onClosed(AdColonyInterstitial ad) {
        _showListener.rewardedDismissed();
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
        _showListener.rewardedClicked();
    }

    @Override
    public void onReward(AdColonyReward reward) {
        // Only the fact of a reward is forwarded; the AdColonyReward contents are not read.
        _showListener.rewardedGot();
    }
}
