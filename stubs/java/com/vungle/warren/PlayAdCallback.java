// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface PlayAdCallback {
    void onAdStart(String placementId);
    void onAdEnd(String placementId);
    void onAdEnd(String placementId, boolean completed, boolean isCTAClicked);
    void onAdClick(String placementId);
    void onAdRewarded(String placementId);
    void onAdLeftApplication(String placementId);
    void onAdViewed(String placementId);
    void onError(String placementId, VungleException exception);
}
