package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.network.WaterfallResponse;

import java.util.HashMap;

/**
 * Manages mapping from waterfall ids to auction ids.
 * Is passed to {@link RtbObserver} via constructor.
 */
final class RtbAuctions {
    /**
     * Maps waterfall id to auction id
     */
    private final HashMap<String, String> _auctions = new HashMap<>();
    private final Registry _registry;

    RtbAuctions(Registry registry) {
        _registry = registry;
    }

    /**
     * For each waterfall in given response creates mapping (waterfall id to auction id)
     */
    void setWaterfalls(WaterfallResponse response) {
        // Waterfalls without an auction id get no mapping, so hasAuction is false for them and
        // they are treated as simple waterfalls. A repeated waterfall id replaces the earlier
        // auction id.
        for (WaterfallResponse.ParsedWaterfall waterfall : response.getWaterfalls()) {
            String auctionId = waterfall.getAuctionId();
            if (auctionId != null) {
                _auctions.put(waterfall.getWaterfall().getId(), auctionId);
            }
        }
    }

    boolean hasAuction(String waterfallId) {
        return _auctions.containsKey(waterfallId);
    }

    /**
     * Notifies server that we've won the auction. Also removes waterfall and it's mapping from
     * local storage (i.e. auction is finished, no need to keep references to things related to already finished auction)
     */
    void notifyRtbWinner(LineItem lineItem) {
        if (hasAuction(lineItem.getWaterfallId())) {
            String auctionId = _auctions.get(lineItem.getWaterfallId());
            // The mapping is removed before the server call, so each auction is reported at most
            // once. A second call for the same waterfall finds no mapping and does nothing.
            _auctions.remove(lineItem.getWaterfallId());
            _registry.server.notifyRtbWinner(auctionId, lineItem);
        }
    }
    /**
     * Same as notifyRtbWinner, but reports that the auction ended without a winner.
     */
    void notifyRtbNoWinner(String waterfallId) {
        if (hasAuction(waterfallId)) {
            String auctionId = _auctions.get(waterfallId);
            _auctions.remove(waterfallId);
            _registry.server.notifyRtbNoWinner(auctionId);
        }
    }
}
