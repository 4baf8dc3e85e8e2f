/*
 * Listens to waterfall events and acts only on waterfalls that have an auction mapping. When such
 * a waterfall has an item ready, it strips that waterfall's RTB items from the config and reports
 * the winner. When such a waterfall fails, it strips them and reports no winner. An attempt of an
 * RTB item in a waterfall without a mapping is logged as an error.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.LineItem;
import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.mediation.WaterfallBus;

public class RtbObserver extends WaterfallBus.Listener {

    private final Registry _registry;
    private final RtbAuctions _auctions;

    public RtbObserver(Registry registry, RtbAuctions auctions) {
        _registry = registry;
        _auctions = auctions;
    }

    @Override
    public void onItemAttempt(LineItem lineItem) {
        if(!lineItem.isRtbLineItem()) return;
        if (isRtbWaterfall(lineItem.getWaterfallId())) {
            return;
        }
        // Reporting inconsistency
        _registry.serverLog.logError(lineItem, ErrorCodes.RTB_ITEM_IN_SIMPLE_WATERFALL,
                String.format("%s is rtb, but waterfall is not", lineItem.toString()));
    }

    @Override
    public void onItemReady(LineItem lineItem) {
        if (!isRtbWaterfall(lineItem.getWaterfallId())) {
            return;
        }
        // Notifying the winner removes the mapping. A second ready item from this waterfall then
        // returns at the check above and sends no second winner notice.
        convertToSimpleWaterfall(lineItem.getWaterfallId());
        notifyRtbWinner(lineItem);
    }

    @Override
    public void onWaterfallFailed(String waterfallId, int errorCode, String errorMessage) {
        if (!isRtbWaterfall(waterfallId)) {
            return;
        }
        convertToSimpleWaterfall(waterfallId);
        notifyRtbNoWinner(waterfallId);
    }

    private void notifyRtbWinner(LineItem lineItem) {
        _auctions.notifyRtbWinner(lineItem);
    }

    private void notifyRtbNoWinner(String waterfallId) {
        _auctions.notifyRtbNoWinner(waterfallId);
    }

    private void convertToSimpleWaterfall(String waterfallId) {
        _registry.config.removeRtbLineItemsFromWaterfall(waterfallId);
    }

    private boolean isRtbWaterfall(String waterfallId) {
        return _auctions.hasAuction(waterfallId);
    }
}
