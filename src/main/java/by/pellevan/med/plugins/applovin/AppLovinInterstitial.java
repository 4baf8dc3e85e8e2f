/*
 * Adapts AppLovin interstitial ads to the mediation interstitial plugin contract. fetch loads an
 * ad through the shared SDK into storage shared by every instance, keyed by line item, and the
 * SDK's load callbacks report ready, no fill or failure. show takes the ad out of storage and, on
 * the main handler, creates a dialog that uses this object as display, click and video listener. A
 * hide that arrives within AppLovinPlugin.SHOW_ERROR_TIME_MS of the show start without a prior
 * display counts as a failed show. That failure flags the placement as suspicious, after which
 * fetch reports no fill for it.
 */
package by.pellevan.med.plugins.applovin;

import android.os.SystemClock;
import android.text.TextUtils;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.Locale;

final class AppLovinInterstitial implements InterstitialPlugin, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener, AppLovinAdVideoPlaybackListener {
    /*pp*/ static final Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new AppLovinInterstitial(lineItem, deps);
        }
    };

    /**
     * Shared across instances, so a fetched ad outlives the instance that fetched it.
     */
    private static final PluginAdStorage<AppLovinAd> _storage = new PluginAdStorage<>();

    private final PluginDeps _deps;
    private final LineItem _lineItem;

    private volatile AppLovinSdk _sdk;
    private volatile PluginFetchListener _fetchListener;
    private volatile InterstitialPlugin.ShowListener _showListener;

    /**
     * Main-thread state for one show: whether adDisplayed arrived, and the uptime at which the
     * dialog was about to be created.
     */
    private boolean _isShowStartedMain = false;
    private long _showStartAtMain = 0;

    private AppLovinInterstitial(LineItem lineItem, PluginDeps deps) {
        _deps = deps;
        _lineItem = lineItem;
    }

    @Override
    public void fetch(PluginFetchListener fetchListener) {
        _fetchListener = fetchListener;
        _sdk = AppLovinPlugin.getInstance();
        // A placement flagged by an earlier broken show, or a disabled SDK, ends the fetch with no
        // fill and no request; an empty placement id is never flagged, because isSuspiciousAd
        // returns false for it.
        if (AppLovinPlugin.isSuspiciousAd(_lineItem.getPlacementId()) || AppLovinPlugin.isDisabled()) {
            _fetchListener.itemNoFill();
            return;
        }
        if (_storage.hasAd(_lineItem)) {
            _fetchListener.itemReady();
            return;
        }
        // An empty placement id requests any interstitial-size ad; otherwise the id is used as an
        // AppLovin zone id.
        if (TextUtils.isEmpty(_lineItem.getPlacementId())) {
            _sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
        } else {
            _sdk.getAdService().loadNextAdForZoneId(_lineItem.getPlacementId(), this);
        }
    }

    @Override
    public void show(ShowListener showListener) {
        _showListener = showListener;
        // Dequeued on the calling thread before posting, so a missing ad fails at once and the ad
        // is consumed even if the dialog later throws.
        final AppLovinAd ad = _storage.dequeueAd(_lineItem);
        if (ad == null) {
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "Can't find fetched item for zone " + _lineItem.getPlacementId());
            return;
        }
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Reported before the dialog is built, so a failure caught below still follows a
                // request.
                _showListener.interstitialShowRequested();
                try {
                    // Taken before dialog creation, so the timing window checked in
                    // isShowErrorMain includes dialog setup.
                    _showStartAtMain = SystemClock.uptimeMillis();
                    // Uses the application context rather than an activity.
                    AppLovinInterstitialAdDialog dialog = AppLovinInterstitialAd.create(_sdk, _deps.contextReference.getAppContext());
                    dialog.setAdDisplayListener(AppLovinInterstitial.this);
                    dialog.setAdClickListener(AppLovinInterstitial.this);
                    dialog.setAdVideoPlaybackListener(AppLovinInterstitial.this);
                    dialog.showAndRender(ad);
                } catch (Exception e) {
                    _deps.log.logException(_lineItem, e, "AppLovinInterstitial.show");
                    // Any exception from creating or showing the dialog becomes a show failure
                    // whose message is the exception text.
                    _showListener.interstitialShowFailed(ErrorCodes.UNKNOWN, e.toString());
                }
            }
        });
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        _storage.swapAd(_lineItem, ad);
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

    @Override
    public void adDisplayed(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.adDisplayed");
        // Set before notifying, so a later adHidden sees the show as started and reports a plain
        // dismissal.
        _isShowStartedMain = true;
        _showListener.interstitialShowStarted();
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.adHidden");
        // Example: the show starts at uptime 10000 and adHidden comes at 10300 with no
        // adDisplayed; 300 is below 500, so this is a failure and the placement is flagged. The
        // same hide at 10600 is reported as a normal dismissal.
        if (isShowErrorMain()) {
            final String error = String.format(Locale.ENGLISH, "AppLovin interstitial called adHidden without calling adDisplayed in %d ms. This is an error. %s", SystemClock.uptimeMillis() - _showStartAtMain, _lineItem.toString());
            _deps.log.logEvent(_lineItem, error);
            _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, error);
            AppLovinPlugin.addSuspiciousAd(_lineItem.getPlacementId());
        } else {
            _showListener.interstitialDismissed();
        }
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        _showListener.interstitialClicked();
    }

    // hidden shortly after show without being displayed means the show failed
    private boolean isShowErrorMain() {
        // Uses uptimeMillis, as the start time does, so the difference is unaffected by wall-clock
        // changes.
        return !_isShowStartedMain && SystemClock.uptimeMillis() - _showStartAtMain < AppLovinPlugin.SHOW_ERROR_TIME_MS;
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd ad) {
        // Video playback events are only logged; they do not change the show state.
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.videoPlaybackBegan");
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
        _deps.log.logEvent(_lineItem, "AppLovinInterstitial.videoPlaybackEnded");
    }
}
