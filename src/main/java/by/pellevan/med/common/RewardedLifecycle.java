package by.pellevan.med.common;

import by.pellevan.med.LineItem;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.mediation.RewardedWaterfall;

/**
 *
 * Manages fetching for a single rewarded placement.
 * After creation {@link RewardedLifecycle#install} is called to prepare the object for fetching
 * After {@link RewardedLifecycle#fetch()} the class starts to fetch items for this placement
 * If the waterfall fails - new configuration is requested from the server after a growing delay
 * If an item expires or is consumed - new configuration is requested from the server
 */

final public class RewardedLifecycle extends PlacementLifecycle<RewardedListener> {

    /**
     * The waterfall serves as the handler that decides which line item is current and performs the
     * show.
     */
    public RewardedLifecycle(RewardedWaterfall waterfall, Registry registry) {
        super(waterfall, registry);
    }

    @Override
    protected void onLineItemFetched(RewardedListener listener, LineItem lineItem) {
        listener.onRewardedFetched(lineItem);
    }

    @Override
    protected void onLineItemExpired(RewardedListener listener, LineItem lineItem) {
        listener.onRewardedExpired(lineItem);
    }

    @Override
    protected void onLineItemStartShow(RewardedListener listener, LineItem lineItem) {
        // The start of a show is reported to listeners as onRewardedShown.
        listener.onRewardedShown(lineItem);
    }

    @Override
    protected void onLineItemRewarded(RewardedListener listener, LineItem lineItem) {
        // The reward event is reported to listeners as onRewardedGot, separately from dismissal.
        listener.onRewardedGot(lineItem);
    }

    @Override
    protected void onLineItemDismissed(RewardedListener listener, LineItem lineItem) {
        listener.onRewardedDismissed(lineItem);
    }

    @Override
    protected void onLineItemShowFailed(RewardedListener listener, LineItem lineItem, String errorDescription) {
        listener.onRewardedShowFailed(lineItem, errorDescription);
    }

}
