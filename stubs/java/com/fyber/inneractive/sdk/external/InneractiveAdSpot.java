// Stand-in for the Fyber SDK so that SayMed's Fyber plugin runs here; not the vendor's code.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdSpot {
    public interface RequestListener {
        void onInneractiveSuccessfulAdRequest(InneractiveAdSpot inneractiveAdSpot);
        void onInneractiveFailedAdRequest(InneractiveAdSpot inneractiveAdSpot, InneractiveErrorCode errorCode);
    }

    private InneractiveUnitController _controller;
    private RequestListener _requestListener;
    volatile boolean _ready = false;

    InneractiveAdSpot() {
    }

    public void setMediationName(String name) {
    }

    public void setMediationVersion(String version) {
    }

    public void addUnitController(InneractiveUnitController controller) {
        _controller = controller;
        controller._spot = this;
    }

    public void setRequestListener(RequestListener listener) {
        _requestListener = listener;
    }

    /**
     * Any non-empty spot id fills, and no request is made, unlike the Fyber SDK, which fetches an
     * ad over the network.
     */
    public void requestAd(InneractiveAdRequest request) {
        final RequestListener listener = _requestListener;
        final boolean filled = request.getSpotId() != null && !request.getSpotId().isEmpty();
        InneractiveAdManager.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    _ready = true;
                    listener.onInneractiveSuccessfulAdRequest(InneractiveAdSpot.this);
                } else {
                    listener.onInneractiveFailedAdRequest(InneractiveAdSpot.this, InneractiveErrorCode.NO_FILL);
                }
            }
        });
    }

    public InneractiveUnitController getSelectedUnitController() {
        return _controller;
    }

    public boolean isReady() {
        return _ready;
    }

    /**
     * Only clears the ready flag; the unit controller stays attached.
     */
    public void destroy() {
        _ready = false;
    }
}
