/*
 * Turns placement lifecycle events into interstitial listener calls, passing on the fetched,
 * expired, shown, dismissed and show-failed events with their line item.
 */
package by.pellevan.med.common;

import by.pellevan.med.InterstitialListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.mediation.InterstitialWaterfall;

public final class InterstitialLifecycle extends PlacementLifecycle<InterstitialListener> {
    public InterstitialLifecycle(InterstitialWaterfall placement, Registry reg) {
        super(placement, reg);
    }

    @Override
    protected void onLineItemFetched(InterstitialListener listener, LineItem lineItem) {
        listener.onInterstitialFetched(lineItem);
    }

    @Override
    protected void onLineItemExpired(InterstitialListener listener, LineItem lineItem) {
        listener.onInterstitialExpired(lineItem);
    }

    @Override
    protected void onLineItemStartShow(InterstitialListener listener, LineItem lineItem){
        listener.onInterstitialShown(lineItem);
    }

    @Override
    protected void onLineItemDismissed(InterstitialListener listener, LineItem lineItem) {
        listener.onInterstitialDismissed(lineItem);
    }

    /**
     * Rewarded events reach this hook but are not passed on to the interstitial listener.
     */
    @Override
    protected void onLineItemRewarded(InterstitialListener listener, LineItem lineItem) {
    }

    @Override
    protected void onLineItemShowFailed(InterstitialListener listener, LineItem lineItem, String errorMessage) {
        // The error message of the failed show is passed on as is.
        listener.onInterstitialShowFailed(lineItem, errorMessage);
    }
}
