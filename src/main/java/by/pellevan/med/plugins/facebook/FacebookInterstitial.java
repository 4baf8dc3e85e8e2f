/*
 * Loads and shows Audience Network interstitials for one line item. Regular line items keep loaded
 * ads in a storage shared by all instances, so a fetch may reuse an ad that another instance
 * loaded. RTB line items load straight from the bid markup and keep the ad only in this instance.
 * After a dismissal or a show error, the ad is destroyed right away if the app is in the
 * foreground; otherwise destruction is deferred until the app resumes, using a pending runnable
 * and a lifecycle listener.
 */
package by.pellevan.med.plugins.facebook;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.UiThread;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.ExpirationTimer;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdExtendedListener;

final class FacebookInterstitial implements InterstitialPlugin, FacebookListenerExt.ExtendedFbInterstitialListener {

    static InterstitialPlugin.Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new FacebookInterstitial(lineItem, deps);
        }
    };

    /**
     * Static and keyed by line item; swapAd is called only for non-RTB line items, so RTB ads are
     * never stored here.
     */
    private static final PluginAdStorage<FacebookInterstitialAd> _storage
            = new PluginAdStorage<FacebookInterstitialAd>();

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    /**
     * The ad this instance loaded or took from storage; cleanupNow destroys it and sets it back to
     * null.
     */
    private FacebookInterstitialAd _adMain;
    private volatile PluginFetchListener _fetchListener;
    /**
     * Stays null until show is called, which lets onError tell load errors from show errors.
     */
    private InterstitialPlugin.ShowListener _showListener;

    /**
     * Ensures interstitialDismissed is sent once even when both the dismiss and the
     * activity-destroyed callbacks arrive.
     */
    private boolean _dismissedMain = false;
    /**
     * Cleanup that waits for the app to return to the foreground or has already been posted with a
     * delay; null when nothing is pending.
     */
    private volatile Runnable _cleanupActionOnMain = null;

    // Runs the pending cleanup shortly after the app returns to the foreground
    private PluginActLifecycle.Listener _onResumeCleanup = new PluginActLifecycle.Listener() {
        @Override
        public void onResume(Activity activity) {
            // The listener removes itself, so one resume schedules the pending cleanup once.
            _deps.lifecycle.removeListener(this);
            _deps.mainHandler.post(new Runnable() {
                @UiThread
                public void run() {
                    if (_cleanupActionOnMain != null) {
                        // The cleanup runs 1000 ms after the resume; the field keeps its reference
                        // so cleanupNow or a later reschedule can still cancel it.
                        _deps.mainHandler.postDelayed(_cleanupActionOnMain, 1000);
                    }
                }
            });
        }
        @Override public void onPause(Activity activity) {}
    };

    private FacebookInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;

        final String placementId = _lineItem.getPlacementId();
        final String finalPlacementId = Mode.isNetworkInTestMode(PluginNetwork.Facebook)
                ? Mode.getFacebookPlacementPrefix(AdType.Interstitial) + placementId
                : placementId;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // RTB line items always get a fresh ad loaded from the bid's markup and never
                // touch storage here.
                if (_lineItem.isRtbLineItem()) {
                    _adMain = newAd(finalPlacementId);
                    _adMain.loadFromBid(_lineItem.getAdm());
                } else {
                    // A stored ad is reused and reported ready at once, after its events are
                    // redirected to this instance; show dequeues it later.
                    _adMain = _storage.tryGetAd(_lineItem);
                    if (_adMain != null) {
                        _adMain.setListener(FacebookInterstitial.this);
                        _fetchListener.itemReady();
                    } else {
                        _adMain = newAd(finalPlacementId);
                        _adMain.load();
                    }
                }
            }
        });
    }

    /**
     * Each new ad gets its own expiration timer for this line item, set to the plugin default of
     * 3,600,000 ms.
     */
    private FacebookInterstitialAd newAd(String placementId) {
        ExpirationTimer expirationTimer = new ExpirationTimer(
                _lineItem, _deps, FacebookPlugin.DEFAULT_EXPIRATION_TIME_MILLIS);
        return new FacebookInterstitialAd(_deps.contextReference.getAppContext(), placementId, expirationTimer, FacebookInterstitial.this);
    }

    @Override
    public void show(InterstitialPlugin.ShowListener showListener) {
        _showListener = showListener;

        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Non-RTB ads are taken out of storage only at show time; RTB line items show the
                // ad loaded during fetch.
                if(!_lineItem.isRtbLineItem()) {
                    _adMain = _storage.dequeueAd(_lineItem);
                }

                // A missing, unloaded or invalidated ad fails the show, and the message carries
                // the ad's expiration state.
                if (_adMain == null || !_adMain.isLoaded()) {
                    _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("Facebook interstitial adapter is in %s state for %s", getExpirationState(), _lineItem.toString()));
                    return;
                }

                _adMain.setListener(FacebookInterstitial.this);

                // interstitialShowRequested goes out before the SDK show call;
                // interstitialShowStarted follows later from onInterstitialDisplayed.
                _showListener.interstitialShowRequested();
                _adMain.show();
            }
        });
    }

    private void onShowError(AdError adError) {
        _showListener.interstitialShowFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        cleanupNow();
    }

    @UiThread
    private void cleanupNow() {
        if (_cleanupActionOnMain != null) {
            _deps.mainHandler.removeCallbacks(_cleanupActionOnMain);
            _cleanupActionOnMain = null;
        }
        if (_adMain != null) {
            _adMain.destroy();
            _adMain = null;
        }
    }

    @UiThread
    private void cleanupWithShowError(final AdError adError) {
        cleanupOnResumeWithRunnable(new Runnable() {
            @Override
            public void run() {
                onShowError(adError);
            }
        });
    }

    @UiThread
    private void cleanupAfterShow() {
        cleanupOnResumeWithRunnable(new Runnable() {
            @Override
            public void run() {
                cleanupNow();
            }
        });
    }

    @UiThread
    private void cleanupOnResumeWithRunnable(Runnable r) {
        if (_cleanupActionOnMain != null) {
            _deps.mainHandler.removeCallbacks(_cleanupActionOnMain);
            _cleanupActionOnMain = null;
        }
        _deps.lifecycle.addListener(_onResumeCleanup);
        if (_deps.lifecycle.isInForeground()) {
            _deps.lifecycle.removeListener(_onResumeCleanup);
            r.run();
        } else {
            _cleanupActionOnMain = r;
        }
    }

    @UiThread
    private String getExpirationState() {
        // Reads the field once into a local, so the null check and the call use the same ad.
        FacebookInterstitialAd ad = _adMain;
        return ad == null ? "null" : ad.getExpirationState();
    }

    @Override
    public void onInterstitialDisplayed(Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialDisplayed");
        _showListener.interstitialShowStarted();
    }

    @Override
    public void onInterstitialDismissed(final Ad ad) {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialDismissed");
        onInterstitialDismissed();
        cleanupAfterShow();
    }

    @Override
    public void onInterstitialActivityDestroyed() {
        _deps.log.logEvent(_lineItem, "FacebookInterstitial.onInterstitialActivityDestroyed");
        onInterstitialDismissed();
        cleanupAfterShow();
    }

    private void onInterstitialDismissed() {
        if (_dismissedMain == true) {
            return;
        }
        _dismissedMain = true;
        _showListener.interstitialDismissed();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // The SDK reports load and show errors through the same callback; a set show listener
        // means show has already been called, so the error is treated as a show failure.
        if(_showListener == null)   onFetchError(adError);
        else     cleanupWithShowError(adError);
    }

    private void onFetchError(AdError adError) {
        // Codes that isNoFillError matches go to itemNoFill, any other code is reported as a
        // failure, and the ad is destroyed in both cases.
        if(FacebookPlugin.isNoFillError(adError))   _fetchListener.itemNoFill();
        else    _fetchListener.itemFailed(FacebookPlugin.toSayErrorCode(adError), FacebookPlugin.toSayErrorMessage(adError));
        cleanupNow();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // For non-RTB items, a cleared _adMain drops the load result without telling the fetch
        // listener; otherwise the new ad takes the storage slot and any displaced ad is destroyed.
        if(!_lineItem.isRtbLineItem()) {
            if (_adMain == null) {
                return;
            }
            final FacebookInterstitialAd oldAd = _storage.swapAd(_lineItem, _adMain);
            if (oldAd != null) {
                oldAd.destroy();
            }
        }
        _fetchListener.itemReady();
    }

    @Override
    public void onInterstitialExpired() {
        _storage.dequeueAd(_lineItem);
        _fetchListener.itemExpired();
        _deps.mainHandler.post(new Runnable() {
            @UiThread
            public void run() {
                cleanupNow();
            }
        });
    }

    @Override
    public void onAdClicked(Ad ad) {
        _showListener.interstitialClicked();
    }

    /**
     * Impressions and the rewarded-only callbacks of the extended listener are not used for
     * interstitials.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
    }

    @Override
    public void onRewardedAdCompleted() {
    }

    @Override
    public void onRewardedAdServerSucceeded() {
    }

    @Override
    public void onRewardedAdServerFailed() {
    }

    /**
     * Wraps an SDK InterstitialAd with its expiration timer and forwards every SDK event to a
     * replaceable listener. The timer restarts on each successful load and is cancelled on error,
     * show and destroy, so the countdown covers the time an ad sits loaded but unshown.
     */
    @UiThread
    private static final class FacebookInterstitialAd
            implements InterstitialAdExtendedListener, ExpirationTimer.Callback {

        private final InterstitialAd _ad;
        private final ExpirationTimer _expirationTimer;
        private volatile FacebookListenerExt.ExtendedFbInterstitialListener _listener;

        FacebookInterstitialAd(Context context, String placementId,
                ExpirationTimer expirationTimer, FacebookListenerExt.ExtendedFbInterstitialListener listener) {
            _ad = new InterstitialAd(context, placementId);
            _expirationTimer = expirationTimer;
            _listener = listener;
            // Registers this wrapper with the timer so that onTimeout reaches it.
            _expirationTimer.prependCallback(FacebookInterstitialAd.this);
        }

        void setListener(FacebookListenerExt.ExtendedFbInterstitialListener listener) {
            _listener = listener;
        }

        void load() {
            final InterstitialAd.InterstitialAdLoadConfigBuilder interstitialAdLoadConfigBuilder = _ad.buildLoadAdConfig().withAdListener(this);
            _ad.loadAd(interstitialAdLoadConfigBuilder.build());
        }

        void loadFromBid(String adm) {
            final InterstitialAd.InterstitialAdLoadConfigBuilder interstitialAdLoadConfigBuilder = _ad.buildLoadAdConfig().withAdListener(this).withBid(adm);
            _ad.loadAd(interstitialAdLoadConfigBuilder.build());
        }

        boolean isLoaded() {
            // An ad counts as loaded only if the SDK has loaded it and has not invalidated it.
            return _ad.isAdLoaded() && !_ad.isAdInvalidated();
        }

        void show() {
            _expirationTimer.cancel();
            _ad.show();
        }

        void destroy() {
            _expirationTimer.cancel();
            _ad.destroy();
        }

        String getExpirationState() {
            // An unloaded ad reports not_loaded before invalidation is checked; a loaded, valid ad
            // yields unknown.
            if (!_ad.isAdLoaded()) return "not_loaded";
            else if (_ad.isAdInvalidated()) return "expired";
            else return "unknown";
        }

        @Override
        public void onInterstitialActivityDestroyed() {
            _listener.onInterstitialActivityDestroyed();
        }

        @Override
        public void onInterstitialDisplayed(Ad ad) {
            _listener.onInterstitialDisplayed(ad);
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            _listener.onInterstitialDismissed(ad);
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            _expirationTimer.cancel();
            _listener.onError(ad, adError);
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // Cancelling before starting resets the countdown if the same ad loads again.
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
        public void onRewardedAdCompleted() {
            _listener.onRewardedAdCompleted();
        }

        @Override
        public void onRewardedAdServerSucceeded() {
            _listener.onRewardedAdServerSucceeded();
        }

        @Override
        public void onRewardedAdServerFailed() {
            _listener.onRewardedAdServerFailed();
        }

        @Override
        public void onTimeout(LineItem lineItem, ExpirationTimer expirationTimer) {
            // Timer expiry becomes the extra onInterstitialExpired callback of the extended
            // listener.
            _listener.onInterstitialExpired();
        }
    }
}
