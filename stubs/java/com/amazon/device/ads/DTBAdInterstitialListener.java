// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdInterstitialListener {

    void onAdLoaded(View adView);

    void onAdFailed(View adView);

    void onAdClicked(View adView);

    void onAdOpen(View adView);

    void onAdClosed(View adView);

    void onAdLeftApplication(View adView);

    void onImpressionFired(View adView);
}
