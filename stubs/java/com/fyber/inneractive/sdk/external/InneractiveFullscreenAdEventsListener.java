// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

public interface InneractiveFullscreenAdEventsListener {
    void onAdImpression(InneractiveAdSpot inneractiveAdSpot);
    void onAdClicked(InneractiveAdSpot inneractiveAdSpot);
    void onAdEnteredErrorState(InneractiveAdSpot inneractiveAdSpot, InneractiveUnitController.AdDisplayError adDisplayError);
    void onAdDismissed(InneractiveAdSpot inneractiveAdSpot);
    void onAdWillOpenExternalApp(InneractiveAdSpot inneractiveAdSpot);
    void onAdWillCloseInternalBrowser(InneractiveAdSpot inneractiveAdSpot);
}
