/*
 * Adapts SayPromo reward videos to the mediation rewarded contract and acts as its own SayPromo
 * listener. fetch and show each store their listener, then post work to the main handler that
 * needs the current activity and the app id saved by SayPromoInit. Every fetch requests by
 * placement id. The SDK callbacks tell fetch from show by whether a show listener is set: before
 * show they settle the fetch, after it they drive the show listener. A flag lets only the first
 * finish callback grant a reward or report a close.
 */
package by.pellevan.med.plugins.saypromo;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.saypromo.SPAdManager;
import com.saypromo.listeners.ISayPromoAdsExtendedListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SayPromoRewarded implements RewardedPlugin, ISayPromoAdsExtendedListener {
    static final RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new SayPromoRewarded(lineItem, deps);
        }
    };

    private final LineItem _lineItem;
    private final PluginDeps _deps;
    private PluginFetchListener _fetchListener;
    private RewardedPlugin.ShowListener _showListener;
    /**
     * Becomes true on the first finish callback after show, so a repeated finish can't grant or
     * dismiss twice.
     */
    private final AtomicBoolean _isShowFinished = new AtomicBoolean(false);

    private SayPromoRewarded(LineItem lineItem, PluginDeps deps) {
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
                    SPAdManager.requestRewardedVideoWithCustomEventInfo(activity, appId, _lineItem.getPlacementId(), SayPromoRewarded.this);
                } else {
                    // Reached only when no app id has been stored yet. The activity is always
                    // non-null here.
                    _fetchListener.itemFailed(ErrorCodes.ILLEGAL_STATE, String.format("SayPromo rewarded can't be fetched. Activity: %s, appId: %s", activity, appId));
                }
            }
        });
    }

    @Override
    public void show(RewardedPlugin.ShowListener listener) {
        _showListener = listener;
        _deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = _deps.contextReference.getActivity();
                // Both the readiness check and the show call use this line item's placement id.
                final boolean isReady = SPAdManager.isRewardedReady(_lineItem.getPlacementId());
                if (isReady && activity != null) {
                    _showListener.rewardedShowRequested();
                    SPAdManager.showRewardedVideoWithCustomEventInfo(activity, _lineItem.getPlacementId());
                } else {
                    _showListener.rewardedShowFailed(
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
            // A no-fill state ends the fetch and clears the SDK rewarded delegate. Any other state
            // change is ignored.
            if (newState == SPAdManager.PlacementState.NO_FILL) {
                _fetchListener.itemNoFill();
                SPAdManager.clearRewardedDelegate();
            }
        }
    }

    @Override
    public void onSayPromoAdsStart(String placementId) {
        _deps.log.logEvent(_lineItem, "SayPromoRewarded.onSayPromoAdsStart " + placementId);
        if (_showListener != null) {
            _showListener.rewardedShowStarted();
        }
    }

    @Override
    public void onSayPromoAdsClick(String placementId) {
        if (_showListener != null) {
            _showListener.rewardedClicked();
        }
    }

    @Override
    public void onSayPromoAdsFinish(String placementId, SPAdManager.FinishState state) {
        _deps.log.logEvent(_lineItem, "SayPromoRewarded.onSayPromoAdsFinish " + placementId + " " + state);
        if (_showListener != null) {
            // getAndSet makes this one-shot: the first call sets the flag and goes on, and every
            // later call returns early.
            if (_isShowFinished.getAndSet(true)) {
                return;
            }
            switch (state) {
                // Completed grants the reward and then, with no break, falls through to dismissal.
                // Skipped only dismisses, so no reward is reported for it.
                case COMPLETED:
                    _showListener.rewardedGot();
                case SKIPPED:
                    _showListener.rewardedDismissed();
                    break;
                case ERROR:
                    // An error state becomes a show failure. Any state not named here reports
                    // nothing, but the delegate is still cleared below.
                    _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "SPAdManager.FinishState " + state);
                    break;
                default:
                    break;
            }
            SPAdManager.clearRewardedDelegate();
        }
    }

    @Override
    public void onSayPromoAdsError(SPAdManager.SayPromoAdsError error, String placementId) {
        _deps.log.logEvent(_lineItem, "SayPromoRewarded.onSayPromoAdsError " + error + " " + placementId);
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
            _showListener.rewardedShowFailed(SayPromoPlugin.toSayErrorCode(error), SayPromoPlugin.toSayErrorMessage(error));
        }
    }
}
