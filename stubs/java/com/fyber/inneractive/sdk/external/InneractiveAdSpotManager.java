// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpotManager {
    private static final InneractiveAdSpotManager _instance = new InneractiveAdSpotManager();

    public static InneractiveAdSpotManager get() {
        return _instance;
    }

    public InneractiveAdSpot createSpot() {
        return new InneractiveAdSpot();
    }
}
