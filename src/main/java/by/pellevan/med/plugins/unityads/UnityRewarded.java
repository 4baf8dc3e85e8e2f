/*
 * Rewarded ad item for one Unity placement, created by the factory and driven by the mediation
 * layer through fetch and then show. fetch registers this object with UnityPlugin and requests a
 * load. Callbacks go to the fetch listener until show stores a show listener; after that, only
 * show-phase callbacks are forwarded. Whether _showListener is set is the only switch between the
 * two phases, and _isShowFinished lets just one final show outcome through.
 */
package by.pellevan.med.plugins.unityads;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.unity3d.ads.UnityAds;

import java.util.concurrent.atomic.AtomicBoolean;

final class UnityRewarded implements RewardedPlugin, UnityPluginListener
{
    static final Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new UnityRewarded(lineItem, deps);
        }
    };
    
    private final LineItem      _lineItem;
    private final PluginDeps    _deps;
    
    /**
     * Set by fetch and assumed non-null by the fetch-phase callbacks, so fetch must run before
     * them.
     */
    private volatile    PluginFetchListener     _fetchListener;
    private volatile    ShowListener            _showListener;
    /**
     * Flipped by the first finish or show error; later ones are ignored.
     */
    private final       AtomicBoolean           _isShowFinished = new AtomicBoolean(false);
    
    private UnityRewarded(LineItem lineItem, PluginDeps deps) {
        _lineItem = lineItem;
        _deps = deps;
    }
    
    @Override
    public void fetch(PluginFetchListener listener) {
        _fetchListener = listener;
        // Registers before loading because load may report READY synchronously from the cache.
        UnityPlugin.addListener(_lineItem.getPlacementId(), this);
        UnityPlugin.load(_lineItem.getPlacementId());
    }
    
    @Override
    public void show(ShowListener listener) {
        // Storing the show listener first switches this item into the show phase, so later load
        // callbacks are ignored.
        _showListener = listener;

        if (UnityPlugin.isReady(_lineItem.getPlacementId())) {
            UnityPlugin.setOrdinal(_deps.contextReference.getAppContext());
            _showListener.rewardedShowRequested();
            UnityPlugin.show(_deps.contextReference.getActivity(), _lineItem.getPlacementId());
        } else {
            // On failure it unregisters and records a missed impression; the reason comes from
            // UnityPlugin, e.g. "null" for a placement never loaded.
            removeListener();
            UnityPlugin.setMissedImpressionOrdinal(_deps.contextReference.getAppContext());
            _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("Unity %s is not ready to show. Reason: %s", _lineItem.toString(), getNotReadyReason()));
        }
    }
    
    private String getNotReadyReason() {
        return UnityPlugin.getNotReadyReason(_lineItem.getPlacementId());
    }
    
    public void removeListener() {
        UnityPlugin.removeListener(_lineItem.getPlacementId(), this);
    }
    
    @Override
    public void onUnityAdsClick() {
        if (_showListener != null) {
            _showListener.rewardedClicked();
        }
    }
    
    @Override
    public void onUnityAdsExpired() {
        // Expiry, no-fill and fetch errors end the fetch, so they unregister; ready does not,
        // because show callbacks still need the registration.
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemExpired();
        }
    }
    
    @Override
    public void onUnityAdsReady() {
        if (_showListener == null) {
            _fetchListener.itemReady();
        }
    }
    
    @Override
    public void onUnityAdsNoFill() {
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemNoFill();
        }
    }
    
    @Override
    public void onUnityAdsFetchError(String message) {
        if (_showListener == null) {
            removeListener();
            _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, message);
        }
    }
    
    @Override
    public void onUnityAdsShowError(UnityAds.UnityAdsError unityAdsError, String message) {
        // Show errors are sent to every registered item, so only items whose show was called
        // react.
        if (_showListener != null) {
            if (!_isShowFinished.compareAndSet(false, true)) {
                // invoke only once;
                return;
            }
            removeListener();
            final String errorMessage = String.format("%s: %s", unityAdsError.toString(), message);
            _showListener.rewardedShowFailed(UnityPlugin.toSayErrorCode(unityAdsError), errorMessage);
        }
    }
    
    @Override
    public void onUnityAdsStart() {
        if (_showListener != null) {
            _showListener.rewardedShowStarted();
        }
    }

    @Override
    public void onUnityAdsFinish(UnityAds.FinishState finishState) {
        if (_showListener == null) {
            return;
        }
        if (!_isShowFinished.compareAndSet(false, true)) {
            // invoke only once;
            return;
        }
        // COMPLETED grants the reward and then dismisses, SKIPPED only dismisses, and ERROR
        // reports a failed show.
        switch(finishState) {
            case COMPLETED:
                _showListener.rewardedGot();
                // fall through: a completed ad is also dismissed
            case SKIPPED:
                removeListener();
                _showListener.rewardedDismissed();
                break;
            case ERROR:
                removeListener();
                _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, "UnityAds.FinishState " + finishState.toString());
                break;
            default:
                throw new IllegalStateException(String.format("Unknown UnityAds.FinishState %s", finishState.toString()));
        }
    }
}
