// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
