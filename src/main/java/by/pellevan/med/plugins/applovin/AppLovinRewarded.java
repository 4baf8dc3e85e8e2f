/*
 * Adapts AppLovin rewarded ads to the mediation rewarded plugin contract. fetch preloads a
 * rewarded object that AppLovinPlugin caches per zone id, so instances for the same placement
 * share it, and the load callbacks report ready, no fill or failure. show posts a runnable to the
 * main handler that checks readiness and starts the ad, with this object as playback, display and
 * click listener. Display start and playback start both mark the show as started, reported once. A
 * hide or unfinished playback inside AppLovinPlugin.SHOW_ERROR_TIME_MS without a start is reported
 * once as a failed show and flags the placement. A fully watched video grants the reward.
 */
package by.pellevan.med.plugins.applovin;

import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

import java.util.Locale;

final class AppLovinRewarded implements RewardedPlugin, AppLovinAdLoadListener, AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener {
    /*pp*/ static Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinRewarded(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;
    /**
     * Set by fetch; stays null if fetch ended early, which the show runnable checks.
     */
    private volatile AppLovinIncentivizedInterstitial _rewarded;

    /**
     * Main-thread show state: whether the show started, whether playback counted as finished,
     * whether an error was already reported, and the uptime when the show began.
     */
    private boolean _isShowStartedMain = false;
    private boolean _fullyWatchedMain = false;
    private boolean _errorHandledMain = false;
    private long _showStartAtMain = 0;

    private AppLovinRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        if (AppLovinPlugin.isSuspiciousAd(_lineItem.getPlacementId()) || AppLovinPlugin.isDisabled()) {
            _fetchListener.itemNoFill();
            return;
        }
        _rewarded = AppLovinPlugin.createOrGetRewarded(_lineItem.getPlacementId());
        // Results arrive in adReceived or failedToReceiveAd; the loaded ad stays inside the
        // rewarded object rather than in shared storage.
        _rewarded.preload(this);
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;
        // The runnable is a single field, so repeated shows post the same object.
        _deps.mainHandler.post(_showOp);
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        _fetchListener.itemReady();
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        if (AppLovinPlugin.isNoFill(errorCode)) {
            _fetchListener.itemNoFill();
        } else {
            _fetchListener.itemFailed(AppLovinPlugin.toSayErrorCode(errorCode), "AppLovin error code " + errorCode);
        }
    }

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            // Readiness is checked on the main thread right before showing, not at fetch time.
            if (_rewarded == null || !_rewarded.isAdReadyToDisplay()) {
                _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AppLovin %s is not ready", _lineItem.toString()));
                return;
            }
            _showListener.rewardedShowRequested();
            try {
                // Taken before show, so the error window includes the time the SDK needs to start.
                _showStartAtMain = SystemClock.uptimeMillis();
                // The second argument is passed as null; this object fills the three listener
                // arguments that follow.
                _rewarded.show(_deps.contextReference.getAppContext()
                        , null
                        , AppLovinRewarded.this
                        , AppLovinRewarded.this, AppLovinRewarded.this);
            } catch (Exception e) {
                _deps.log.logException(_lineItem, e, "AppLovinRewarded._showOp");
                _showListener.rewardedShowFailed(ErrorCodes.UNKNOWN, e.toString());
            }
        }
    };

    @Override
    public void adClicked(AppLovinAd ad) {
        _showListener.rewardedClicked();
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.adDisplayed");
        // Display and playback start both go through adShowStarted, which reports only the first.
        adShowStarted();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.adHidden");
        if (isShowErrorMain()) {
            handleShowErrorMain();
        } else {
            _showListener.rewardedDismissed();
        }
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.videoPlaybackBegan");
        adShowStarted();
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        _deps.log.logEvent(_lineItem, "AppLovinRewarded.videoPlaybackEnded");
        // Example: the show starts at 5000 and playback ends at 5200, not fully watched and with
        // no display, so the error path runs. A full watch, or an end after 500 ms, counts as
        // finished, which also stops a later adHidden from being treated as an error; only a full
        // watch grants the reward.
        if (fullyWatched || !isShowErrorMain()) {
            _fullyWatchedMain = true;
            if (fullyWatched) {
                _showListener.rewardedGot();
            }
        } else {
            handleShowErrorMain();
        }
    }

    private void adShowStarted() {
        if (_isShowStartedMain) {
            return;
        }
        _isShowStartedMain = true;
        _showListener.rewardedShowStarted();
    }

    // ended shortly after show without being displayed means the show failed
    private boolean isShowErrorMain() {
        return !_isShowStartedMain && !_fullyWatchedMain && SystemClock.uptimeMillis() - _showStartAtMain < AppLovinPlugin.SHOW_ERROR_TIME_MS;
    }

    private void handleShowErrorMain() {
        // Ensures a failed show is reported once even when videoPlaybackEnded and then adHidden
        // both take the error path.
        if (_errorHandledMain) {
            return;
        }
        _errorHandledMain = true;
        final String error = String.format(Locale.ENGLISH, "AppLovin rewarded called adHidden without calling adDisplayed in %d ms. This is an error. %s", SystemClock.uptimeMillis() - _showStartAtMain, _lineItem.toString());
        _deps.log.logEvent(_lineItem, error);
        _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, error);
        // Once flagged, later fetches for this placement report no fill.
        AppLovinPlugin.addSuspiciousAd(_lineItem.getPlacementId());
    }
}
