// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

public interface InneractiveAdViewEventsListener {
    void onAdImpression(InneractiveAdSpot adSpot);
    void onAdExpanded(InneractiveAdSpot adSpot);
    void onAdResized(InneractiveAdSpot adSpot);
    void onAdCollapsed(InneractiveAdSpot adSpot);
    void onAdWillOpenExternalApp(InneractiveAdSpot adSpot);
    void onAdWillCloseInternalBrowser(InneractiveAdSpot adSpot);
    void onAdEnteredErrorState(InneractiveAdSpot adSpot, InneractiveUnitController.AdDisplayError error);
    void onAdClicked(InneractiveAdSpot adSpot);
}
