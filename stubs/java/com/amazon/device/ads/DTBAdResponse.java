// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBAdResponse {

    // the one price point every stand-in bid carries; SayMed's APS config must list it
    private static final String PRICE_POINT = "stub_pp1";

    private final String _slotUuid;

    DTBAdResponse(String slotUuid) {
        _slotUuid = slotUuid;
    }

    public HashMap<String, Object> getRenderingMap() {
        HashMap<String, Object> renderMap = new HashMap<>();
        renderMap.put("slotUuid", _slotUuid);
        renderMap.put("bidId", "stub-bid-" + _slotUuid);
        return renderMap;
    }

    public Map<String, List<String>> getDefaultDisplayAdsRequestCustomParams() {
        Map<String, List<String>> params = new HashMap<>();
        params.put("amznslots", Collections.singletonList(PRICE_POINT));
        return params;
    }
}
