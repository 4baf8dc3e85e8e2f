/*
 * Connects the RTB parts. init builds a session, the auction map, and an observer that shares that
 * map, then registers the observer on the waterfall bus at callback priority. The other methods
 * forward to the session or the map. init must run before start, setWaterfalls or
 * runAfterRtbHello, because until then those fields are null.
 */
package by.pellevan.med.rtb;

import by.pellevan.med.common.Registry;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.WaterfallResponse;

public class RtbManager {
    private RtbAuctions _auctions;
    private RtbObserver _observer;
    private RtbSession _session;
    private final Registry _registry;

    public RtbManager(Registry registry) {
        _registry = registry;
    }

    public void init(WaterfallBus waterfallBus) {
        _session = new RtbSession(_registry);
        _auctions = new RtbAuctions(_registry);
        _observer = new RtbObserver(_registry, _auctions);
        waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _observer);
    }

    public void start() {
        _session.start();
    }

    public void setWaterfalls(WaterfallResponse response) {
        _auctions.setWaterfalls(response);
    }

    public void runAfterRtbHello(Runnable op) {
        _session.runAfterRtbHello(op);
    }
}
