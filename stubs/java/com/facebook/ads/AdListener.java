// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
