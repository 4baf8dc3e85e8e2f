/*
 * Loads and shows Mintegral bid reward videos for an RTB line item, on top of
 * MintegralRewardedBase, which invokes fetchOnMain and showOnMain. A fetch takes the handler for
 * the line item from a storage shared by every instance of this class. It makes this object the
 * handler's listener and loads from the line item's ad markup. A show plays the video only when
 * the bid is ready, and otherwise reports a can't-show failure.
 */
package by.pellevan.med.plugins.mintegral;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.RewardedPlugin;

import com.mintegral.msdk.out.MTGBidRewardVideoHandler;

final class MintegralRtbRewarded extends MintegralRewardedBase {
    static final RewardedPlugin.Factory factory = new RewardedPlugin.Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps) {
            return new MintegralRtbRewarded(lineItem, deps);
        }
    };

    /**
     * Static, so handlers survive across plugin instances for the same line item.
     */
    private static final PluginAdStorage<MTGBidRewardVideoHandler> _storage = new PluginAdStorage<>();
    private MTGBidRewardVideoHandler _rewarded;

    /**
     * Reuses the handler stored for the line item, or creates one from the app context, unit id
     * and placement id and stores it. A reused handler keeps its original ids.
     */
    private static MTGBidRewardVideoHandler getHandler(LineItem lineItem, String unitId, String placementId, PluginDeps deps) {
        MTGBidRewardVideoHandler ad = _storage.tryGetAd(lineItem);
        if (ad == null) {
            ad = new MTGBidRewardVideoHandler(
                    deps.contextReference.getAppContext(),
                    unitId,
                    placementId
            );
            _storage.swapAd(lineItem, ad);
        }
        return ad;
    }

    private MintegralRtbRewarded(LineItem lineItem, PluginDeps deps) {
        super(lineItem, deps);
    }

    @Override
    protected void fetchOnMain(String unitId, String placementId) {
        _rewarded = getHandler(_lineItem, unitId, placementId, _deps);
        // Set on every fetch so that a reused handler calls back this instance.
        _rewarded.setRewardVideoListener(this);
        _rewarded.loadFromBid(_lineItem.getAdm());
    }

    @Override
    protected void showOnMain() {
        // _rewarded is still null if show comes before fetch. The message tells the null case
        // apart from the not-ready case.
        if (_rewarded != null && _rewarded.isBidReady()) {
            _showListener.rewardedShowRequested();
            _rewarded.showFromBid("1");
        } else {
            _showListener.rewardedShowFailed(
                    ErrorCodes.PLUGIN_CANT_SHOW_AD,
                    "Mintegral rtb rewarded is " + (_rewarded == null ? "null" : "not ready")
            );
        }
    }
}
