// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdRequest {
    private final String _spotId;

    public InneractiveAdRequest(String spotId) {
        _spotId = spotId;
    }

    String getSpotId() {
        return _spotId;
    }
}
