/*
 * Loads and shows Mintegral bid interstitial video ads for an RTB line item, on top of
 * MintegralInterstitialBase, which invokes fetchOnMain and showOnMain. A fetch takes the handler
 * for the line item from a storage shared by every instance of this class. It makes this object
 * the handler's listener and loads from the line item's ad markup. A show plays the ad only when
 * the handler reports the bid ready, and otherwise sends a can't-show failure to the show
 * listener.
 */
package by.pellevan.med.plugins.mintegral;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;

import com.mintegral.msdk.interstitialvideo.out.MTGBidInterstitialVideoHandler;

final class MintegralRtbInterstitial extends MintegralInterstitialBase {
    static final InterstitialPlugin.Factory factory = new InterstitialPlugin.Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps) {
            return new MintegralRtbInterstitial(lineItem, deps);
        }
    };

    /**
     * Static, so a handler created for a line item outlives this plugin instance and is found
     * again by a later instance for the same line item.
     */
    private static final PluginAdStorage<MTGBidInterstitialVideoHandler> _storage = new PluginAdStorage<>();
    private MTGBidInterstitialVideoHandler _interstitial;

    /**
     * Returns the handler already stored for the line item if there is one. Otherwise it creates
     * one with the app context, unit id and placement id and stores it. A reused handler keeps the
     * ids it was first created with, so the ones passed in are then unused.
     */
    private static MTGBidInterstitialVideoHandler getHandler(LineItem lineItem, String unitId, String placementId, PluginDeps deps) {
        MTGBidInterstitialVideoHandler ad = _storage.tryGetAd(lineItem);
        if (ad == null) {
            ad = new MTGBidInterstitialVideoHandler(
                    deps.contextReference.getAppContext(),
                    unitId,
                    placementId
            );
            _storage.swapAd(lineItem, ad);
        }
        return ad;
    }

    private MintegralRtbInterstitial(LineItem lineItem, PluginDeps deps) {
        super(lineItem, deps);
    }

    @Override
    protected void fetchOnMain(String unitId, String placementId) {
        _interstitial = getHandler(_lineItem, unitId, placementId, _deps);
        // Set on every fetch so that a reused handler reports to this instance rather than to the
        // one that created it.
        _interstitial.setInterstitialVideoListener(this);
        _interstitial.loadFromBid(_lineItem.getAdm());
    }

    @Override
    protected void showOnMain() {
        // _interstitial is still null if show comes before any fetch. The failure message says
        // which of the two checks failed.
        if (_interstitial != null && _interstitial.isBidReady()) {
            _showListener.interstitialShowRequested();
            _interstitial.showFromBid();
        } else {
            _showListener.interstitialShowFailed(
                    ErrorCodes.PLUGIN_CANT_SHOW_AD,
                    "Mintegral rtb interstitial is " + (_interstitial == null ? "null" : "not ready")
            );
        }
    }
}
