/*
 * Adapts one rewarded line item to the shared IronSource plugin. fetch registers this object for
 * its placement and starts a bidding or plain load, after which the plugin routes SDK callbacks
 * for that placement here. Load outcomes go to the fetch listener, while show, click, reward and
 * dismiss events go to the show listener set in show. show relies on the registration made by
 * fetch, which is undone on load failure, on show failure or when the video is unavailable.
 */
package by.pellevan.med.plugins.ironsource;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;

final class IronSourceRewarded implements RewardedPlugin, IronSourcePlugin.RewardedListener {
    final static Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new IronSourceRewarded(lineItem);
        }
    };

    private final LineItem _lineItem;

    private volatile PluginFetchListener _fetchListener;
    private volatile ShowListener _showListener;

    private IronSourceRewarded(LineItem lineItem) {
        _lineItem = lineItem;
    }

    @Override
    public void fetch(final PluginFetchListener listener) {
        _fetchListener = listener;
        // Replaces any earlier rewarded item registered for the same placement.
        IronSourcePlugin.addRewardedListener(_lineItem.getPlacementId(), this);
        if (_lineItem.isRtbLineItem()) {
            IronSourcePlugin.loadRtbRewarded(_lineItem.getPlacementId(), _lineItem.getAdm());
        } else {
            IronSourcePlugin.loadRewarded(_lineItem.getPlacementId());
        }
    }

    @Override
    public void show(ShowListener listener) {
        _showListener = listener;
        // Availability is checked with the SDK first; if the video is unavailable the item
        // unregisters and fails at once with PLUGIN_CANT_SHOW_AD, without calling showRewarded.
        if (IronSource.isISDemandOnlyRewardedVideoAvailable(_lineItem.getPlacementId())) {
            // Signalled before showRewarded, which can fail synchronously through this object if
            // another show holds the plugin.
            _showListener.rewardedShowRequested();
            IronSourcePlugin.showRewarded(_lineItem.getPlacementId());
        } else {
            removeListener();
            listener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("IronSource plugin for %s is not ready", _lineItem.toString()));
        }

    }

    public void removeListener() {
        IronSourcePlugin.removeRewardedListener(_lineItem.getPlacementId(), this);
    }

    @Override
    public void onRewardedVideoAdLoadSuccess() {
        _fetchListener.itemReady();
    }

    @Override
    public void onRewardedVideoAdLoadFailed(IronSourceError ironSourceError) {
        // Unregistered first, so no later callbacks for this placement reach this item.
        removeListener();

        // A load the plugin refused arrives as 509 and lands here as no fill; other errors are
        // mapped, e.g. 520 becomes PLUGIN_NETWORK_ERROR.
        if (IronSourcePlugin.isNoFillError(ironSourceError)) {
            _fetchListener.itemNoFill();
        } else {
            int errorCode = IronSourcePlugin.toSayErrorCode(ironSourceError);
            String errorMessage = IronSourcePlugin.getErrorMessage(ironSourceError);
            _fetchListener.itemFailed(errorCode, errorMessage);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        _showListener.rewardedShowStarted();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (_showListener != null) _showListener.rewardedDismissed();
    }

    @Override
    public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
        // Only reported if show set a listener; e.g. 1022 from an overlapping show maps to
        // ILLEGAL_STATE.
        if (_showListener != null) {
            removeListener();
            int errorCode = IronSourcePlugin.toSayErrorCode(ironSourceError);
            String errorMessage = IronSourcePlugin.getErrorMessage(ironSourceError);
            _showListener.rewardedShowFailed(errorCode, errorMessage);
        }
    }

    @Override
    public void onRewardedVideoAdClicked() {
        if (_showListener != null) _showListener.rewardedClicked();
    }

    @Override
    public void onRewardedVideoAdRewarded() {
        // Reward and dismissal are separate callbacks; each reaches only the show listener set in
        // show.
        if (_showListener != null) _showListener.rewardedGot();
    }
}
