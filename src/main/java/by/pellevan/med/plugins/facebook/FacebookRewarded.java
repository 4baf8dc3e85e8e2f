/*
 * Adapts the Facebook rewarded video ad to the mediation RewardedPlugin contract. fetch and show
 * post their work to the main handler. A waterfall line item first looks for an already loaded ad
 * in storage shared by all instances, while an RTB item always loads a fresh ad from its bid
 * markup. The nested wrapper owns the SDK ad and an expiration timer, and it forwards each SDK and
 * timer callback to whichever listener was last set on it. The wrapper destroys the SDK ad on
 * close, error or activity destruction, and this class turns those callbacks into fetch-listener
 * or show-listener events.
 */
package by.pellevan.med.plugins.facebook;

import android.content.Context;

import androidx.annotation.UiThread;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.ExpirationTimer;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;

final class FacebookRewarded implements RewardedPlugin, FacebookListenerExt.ExtendedFbRewardedListener {
    static final RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FacebookRewarded(lineItem, deps);
        }
    };

    /**
     * Static, so an ad loaded by one instance for a line item can be reused by a later instance
     * for the same line item: fetch looks it up, show dequeues it and onAdLoaded stores it.
     */
    private static final PluginAdStorage<FacebookRewardedAd> _storage = new PluginAdStorage<>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    /**
     * Set on the thread that calls fetch and read later from posted runnables and SDK callbacks.
     */
    private volatile PluginFetchListener _fetchListener;
    private RewardedPlugin.ShowListener _showListener;

    /**
     * The wrapper this instance currently drives; cleanup sets it to null after close, error,
     * activity destruction or expiry.
     */
    private FacebookRewardedAd _adMain;

    /**
     * Both close and activity destruction route into onRewardedVideoDismissed, so this flag keeps
     * rewardedDismissed from firing twice.
     */
    private boolean _dismissedMain = false;

    private FacebookRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        final String placementId;
        String toplevelPlacementId = _lineItem.getPlacementId();
        // In test mode only waterfall placement ids get the prefix; RTB items keep the raw id
        // because their ad is loaded from bid markup.
        if(Mode.isNetworkInTestMode(PluginNetwork.Facebook) && !_lineItem.isRtbLineItem()) {
            placementId = Mode.getFacebookPlacementPrefix(AdType.Rewarded) + toplevelPlacementId;
        } else {
            placementId = toplevelPlacementId;
        }

        // placementId is computed before posting and captured as final, so the runnable uses the
        // id chosen at fetch time.
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if(_lineItem.isRtbLineItem()) {
                    _adMain = newAd(placementId);
                    _adMain.loadFromBid(_lineItem.getAdm());
                } else {
                    // Reuse path: a stored ad is pointed at this instance and reported ready at
                    // once, with no new load request.
                    _adMain = _storage.tryGetAd(_lineItem);
                    if(_adMain != null) {
                        _adMain.setListener(FacebookRewarded.this);
                        _fetchListener.itemReady();
                        return;
                    } else {
                        _adMain = newAd(placementId);
                        _adMain.load();
                    }
                }
            }
        });
    }

    private FacebookRewardedAd newAd(String placementId) {
        // The expiration window is 60 * 60 * 1000 = 3,600,000 ms, one hour; the wrapper starts the
        // timer when the ad loads.
        ExpirationTimer expirationTimer = new ExpirationTimer(
            _lineItem,
            _deps,
            60 * 60 * 1000
        );

        return new FacebookRewardedAd(
            _deps.contextReference.getAppContext(),
            placementId,
            expirationTimer,
            FacebookRewarded.this
        );
    }

    @Override
    public void show(RewardedPlugin.ShowListener showListener) {
        _showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // For waterfall items the ad comes out of shared storage here and replaces
                // whatever fetch left in _adMain; if storage yields null, the else branch reports
                // a failed show.
                if(!_lineItem.isRtbLineItem()) _adMain = _storage.dequeueAd(_lineItem);

                // isLoaded also rejects an ad the SDK has marked invalidated, so a loaded but
                // stale ad fails here.
                if(_adMain != null && _adMain.isLoaded()) {
                    _adMain.setListener(FacebookRewarded.this);

                    _showListener.rewardedShowRequested();
                    _adMain.show();
                } else {
                    // The message carries the wrapper's state, for example "null" when no ad was
                    // found or "expired" when the SDK invalidated it.
                    _showListener.rewardedShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format(
                                    "Facebook rewarded adapter is in %s state for %s",
                                    getExpirationState(),
                                    _lineItem.toString()
                            )
                    );
                }
            }
        });
    }

    @UiThread
    private void cleanup() {
        _adMain = null;
    }

    @UiThread
    private String getExpirationState() {
        return _adMain == null ? "null" : _adMain.getExpirationState();
    }

    @Override
    public void onRewardedVideoCompleted() {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onRewardedVideoCompleted");
        _showListener.rewardedGot();
    }

    @Override
    public void onRewardedVideoClosed() {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onRewardedVideoClosed");
        cleanup();
        onRewardedVideoDismissed();
    }

    @Override
    public void onRewardedVideoActivityDestroyed() {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onRewardedVideoActivityDestroyed");
        cleanup();
        onRewardedVideoDismissed();
    }

    private void onRewardedVideoDismissed() {
        if(_dismissedMain) return;
        
        _dismissedMain = true;
        _showListener.rewardedDismissed();
    }

    /**
     * A non-null show listener means show has been called, so the error goes to the show listener;
     * before that it counts as a fetch failure. The wrapper destroys its SDK ad after this
     * returns.
     */
    @Override
    public void onError(Ad ad, AdError adError) {
        cleanup();
        if(_showListener == null) {
            onFetchError(adError);
        } else {
            onShowError(adError);
        }
    }

    private void onFetchError(AdError adError) {
        // No-fill is reported apart from other failures, which carry a translated error code and
        // message.
        if (FacebookPlugin.isNoFillError(adError)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(
                FacebookPlugin.toSayErrorCode(adError),
                FacebookPlugin.toSayErrorMessage(adError)
            );
        }
    }

    private void onShowError(AdError adError) {
        _showListener.rewardedShowFailed(
            FacebookPlugin.toSayErrorCode(adError),
            FacebookPlugin.toSayErrorMessage(adError)
        );
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // Waterfall ads go into shared storage so show can dequeue them; an ad displaced for the
        // same line item is destroyed, which also cancels its timer. RTB ads are kept only in
        // _adMain.
        if(!_lineItem.isRtbLineItem()) {
            // A load that arrives after cleanup has cleared _adMain is ignored.
            if(_adMain == null) return;

            FacebookRewardedAd alreadyExists = _storage.swapAd(_lineItem, _adMain);
            if(alreadyExists != null) alreadyExists.destroy();
        }
        _fetchListener.itemReady();
    }

    /**
     * Invoked through the wrapper when its timer fires. Storage removal and the expiry notice
     * happen at once, while destroying the SDK ad and clearing _adMain are posted to the main
     * handler.
     */
    @Override
    public void onRewardedExpired() {
        _storage.dequeueAd(_lineItem);
        _fetchListener.itemExpired();

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_adMain != null) _adMain.destroy();
                cleanup();
            }
        });
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.rewardedClicked();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookRewarded.onLoggingImpression");
        _showListener.rewardedShowStarted();
    }

    /**
     * Wraps one SDK RewardedVideoAd together with its expiration timer and relays events through a
     * listener that can be swapped, so a stored ad can report to whichever plugin instance later
     * reuses it.
     */
    private final static class FacebookRewardedAd
            implements RewardedVideoAdExtendedListener,
                       ExpirationTimer.Callback {
        private final RewardedVideoAd _ad;
        private final ExpirationTimer _expirationTimer;
        /**
         * setListener replaces this from the main thread while SDK and timer callbacks read it.
         */
        private volatile FacebookListenerExt.ExtendedFbRewardedListener _listener;

        FacebookRewardedAd(
                Context context,
                String placementId,
                ExpirationTimer expirationTimer,
                FacebookListenerExt.ExtendedFbRewardedListener listener) {
            _ad = new RewardedVideoAd(context, placementId);
            _expirationTimer = expirationTimer;
            _listener = listener;
            // Registers the wrapper with the timer so that onTimeout reaches it.
            _expirationTimer.prependCallback(this);
        }

        void load() {
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder =
                    _ad.buildLoadAdConfig()
                       .withAdListener(this);
            _ad.loadAd(builder.build());
        }

        void loadFromBid(String bid) {
            RewardedVideoAd.RewardedVideoAdLoadConfigBuilder builder =
                    _ad.buildLoadAdConfig()
                       .withAdListener(this)
                       .withBid(bid);
            _ad.loadAd(builder.build());
        }

        boolean isLoaded() {
            return _ad.isAdLoaded() && !_ad.isAdInvalidated();
        }

        void setListener(FacebookListenerExt.ExtendedFbRewardedListener listener) {
            _listener = listener;
        }

        void show() {
            // Cancelling first keeps an ad that is being shown from being reported as expired.
            _expirationTimer.cancel();
            _ad.show();
        }

        void destroy() {
            _expirationTimer.cancel();
            _ad.destroy();
        }

        String getExpirationState() {
            // Gives "not_loaded" before a load completes, "expired" once the SDK invalidates a
            // loaded ad, and "unknown" otherwise.
            if (!_ad.isAdLoaded())
                return "not_loaded";
            if (_ad.isAdInvalidated())
                return "expired";
            return "unknown";
        }

        // RewardedVideoAdExtendedListener overrides
        @Override
        public void onRewardedVideoActivityDestroyed() {
            // The listener is told first and the SDK ad is destroyed afterwards, so the listener
            // runs while the ad still exists.
            _listener.onRewardedVideoActivityDestroyed();
            destroy();
        }

        @Override
        public void onRewardedVideoCompleted() {
            _listener.onRewardedVideoCompleted();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // The timer is cancelled before forwarding, so a failed ad never also reports expiry.
            _expirationTimer.cancel();
            _listener.onError(ad, adError);
            destroy();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Cancelling before starting makes the one-hour window count from this load.
            _expirationTimer.cancel();
            _expirationTimer.start();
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

        @Override
        public void onRewardedVideoClosed() {
            _listener.onRewardedVideoClosed();
            destroy();
        }

        // ExpirationTimer.Callback overrides
        @Override
        public void onTimeout(LineItem lineItem, ExpirationTimer timer) {
            _listener.onRewardedExpired();
        }
    }
}
