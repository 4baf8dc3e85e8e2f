/*
 * Adapts SayPromo interstitials to the mediation interstitial contract and acts as its own
 * SayPromo listener. fetch and show each store their listener, then post work to the main handler
 * that needs the current activity and the app id saved by SayPromoInit. RTB line items load from
 * the line item's ad markup, and others are requested by placement. The SDK callbacks tell fetch
 * from show by whether a show listener is set: before show they resolve the fetch listener, after
 * it they drive the show listener. A flag lets only the first finish callback report.
 */
package by.pellevan.med.plugins.saypromo;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.saypromo.SPAdManager;
import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.concurrent.atomic.AtomicBoolean;

final class SayPromoInterstitial implements InterstitialPlugin, ISayPromoAdsExtendedListener {
    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new SayPromoInterstitial(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private PluginFetchListener _fetchListener;
    private InterstitialPlugin.ShowListener _showListener;
    /**
     * Becomes true on the first finish callback after show, so any later finish callbacks are
     * ignored.
     */
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);

    private SayPromoInterstitial(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }

    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = _deps.contextReference.getActivity();
                // With no activity the fetch ends as no fill, not as a failure.
                if (activity == null) {
                    _fetchListener.itemNoFill();
                    return;
                }
                final String appId = SayPromoPlugin.getAppId();

                if (appId != null) {
                    if (_lineItem.isRtbLineItem()) {
                        SPAdManager.loadInterstitial(activity, appId, _lineItem.getPlacementId(), _lineItem.getAdm(), SayPromoInterstitial.this);
                    }
                    else {
                        SPAdManager.requestInterstitialWithCustomEventInfo(activity, appId, _lineItem.getPlacementId(), SayPromoInterstitial.this);
                    }
                } else {
                    // Reached only when no app id has been stored yet. The activity is always
                    // non-null at this point.
                    _fetchListener.itemFailed(ErrorCodes.ILLEGAL_STATE, String.format("SayPromo interstitial can't be fetched. Activity: %s, appId: %s", activity, appId));
                }
            }
        });
    }

    @Override
    public void show(InterstitialPlugin.ShowListener listener) {
        _showListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = _deps.contextReference.getActivity();
                // Readiness is checked by this line item's placement id, but the show call takes
                // only the activity.
                final boolean isReady = SPAdManager.isInterstitialReady(_lineItem.getPlacementId());
                if (isReady && activity != null) {
                    _showListener.interstitialShowRequested();
                    SPAdManager.showInterstitialWithCustomEventInfo(activity);
                } else {
                    _showListener.interstitialShowFailed(
                            ErrorCodes.PLUGIN_CANT_SHOW_AD,
                            String.format("SayPromo can't show ad. Is ready: %s, activity: %s", isReady, activity));
                }
            }
        });
    }

    /**
     * Filters SDK callbacks down to this line item's placement id. A null callback id never
     * matches.
     */
    private boolean isMyPlacement(String placementId) {
        return _lineItem.getPlacementId().equals(placementId);
    }

    @Override
    public void onSayPromoAdsReady(String placementId) {
        // Fetch results are reported only before show has been called. Once a show listener
        // exists, ready callbacks are ignored.
        if (isMyPlacement(placementId) && _showListener == null) {
            _fetchListener.itemReady();
        }
    }

    @Override
    public void onSayPromoAdsPlacementStateChanged(String placementId, SPAdManager.PlacementState oldState, SPAdManager.PlacementState newState) {
        if (isMyPlacement(placementId) && _showListener == null) {
            // A no-fill state ends the fetch and clears the SDK interstitial delegate. Any other
            // state change is ignored.
            if (newState == SPAdManager.PlacementState.NO_FILL) {
                _fetchListener.itemNoFill();
                SPAdManager.clearInterstitialDelegate();
            }
        }
    }

    @Override
    public void onSayPromoAdsStart(String placementId) {
        _deps.log.logEvent(_lineItem, "SayPromoInterstitial.onSayPromoAdsStart " + placementId);
        if (_showListener != null) {
            _showListener.interstitialShowStarted();
        }
    }

    @Override
    public void onSayPromoAdsClick(String placementId) {
        if (_showListener != null) {
            _showListener.interstitialClicked();
        }
    }

    @Override
    public void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state) {
        _deps.log.logEvent(_lineItem, "SayPromoInterstitial.onSayPromoAdsFinish " + placementId + " " + state);
        if (_showListener != null) {
            // getAndSet makes this one-shot: the first call sets the flag and goes on, and every
            // later call returns early.
            if (_isShowFinished.getAndSet(true)) {
                return;
            }
            // Completed and skipped both count as a normal close. An error state becomes a show
            // failure. Any other state reports nothing, though the delegate is still cleared
            // below.
            switch (state) {
                case COMPLETED:
                case SKIPPED:
                    _showListener.interstitialDismissed();
                    break;
                case ERROR:
                    _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "SPAdManager.FinishState " + state);
                    break;
                default:
                    break;
            }
            SPAdManager.clearInterstitialDelegate();
        }
    }

    @Override
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId) {
        _deps.log.logEvent(_lineItem, "SayPromoInterstitial.onSayPromoAdsError " + error + " " + placementId);
        // Before show, no fill and init failure end the fetch as no fill, and other errors as
        // failures with a mapped code. After show, every error is a show failure. Unlike the ready
        // and state callbacks, this one does not check the placement id.
        if (_fetchListener != null && _showListener == null) {
            if (error == SPAdManager.SayPromoAdsError.NO_FILL || error == SPAdManager.SayPromoAdsError.INITIALIZE_FAILED) {
                _fetchListener.itemNoFill();
            } else {
                _fetchListener.itemFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
            }
        } else if (_showListener != null) {
            _showListener.interstitialShowFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
        }
    }
}
