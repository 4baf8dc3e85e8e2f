// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Banners {
    private static final Set<String> _ready = Collections.synchronizedSet(new HashSet<String>());

    public static boolean canPlayAd(String placementId, AdConfig.AdSize size) {
        return _ready.contains(placementId);
    }

    public static void loadBanner(String placementId, AdConfig.AdSize size, LoadAdCallback callback) {
        Vungle.load(placementId, callback, _ready);
    }

    /**
     * Callback is never called, unlike Vungle, which reports playback.
     */
    public static VungleBanner getBanner(String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        if (!_ready.remove(placementId)) {
            return null;
        }
        return new VungleBanner(Vungle._context, size);
    }
}
