// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public class DTBAdRequest {

    private DTBAdSize _size;

    public void setSizes(DTBAdSize size) {
        _size = size;
    }

    public void loadAd(final DTBAdCallback callback) {
        final String slotUuid = _size == null ? null : _size._slotUuid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (slotUuid == null || slotUuid.isEmpty()) {
                    callback.onFailure(new AdError(AdError.ErrorCode.NO_FILL, "No fill"));
                } else {
                    callback.onSuccess(new DTBAdResponse(slotUuid));
                }
            }
        });
    }
}
