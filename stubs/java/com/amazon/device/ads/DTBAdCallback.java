// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

public interface DTBAdCallback {

    void onFailure(AdError adError);

    void onSuccess(DTBAdResponse dtbAdResponse);
}
