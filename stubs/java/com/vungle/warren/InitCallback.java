// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

import com.vungle.warren.error.VungleException;

public interface InitCallback {
    void onSuccess();
    void onError(VungleException exception);
    void onAutoCacheAdAvailable(String placementId);
}
