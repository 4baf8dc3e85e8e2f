// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

import android.app.Activity;

public class InneractiveFullscreenUnitController extends InneractiveUnitController {
    private InneractiveFullscreenAdEventsListener _eventsListener;

    public InneractiveFullscreenUnitController() {
    }

    public void setEventsListener(InneractiveFullscreenAdEventsListener listener) {
        _eventsListener = listener;
    }

    public void addContentController(InneractiveFullscreenVideoContentController controller) {
    }

    /**
     * Shows nothing, unlike the Fyber SDK; it only posts impression, then dismissed, to the
     * listener.
     */
    public void show(Activity activity) {
        final InneractiveAdSpot spot = _spot;
        final InneractiveFullscreenAdEventsListener listener = _eventsListener;
        spot._ready = false;
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdImpression(spot);
            }
        });
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdDismissed(spot);
            }
        });
    }
}
