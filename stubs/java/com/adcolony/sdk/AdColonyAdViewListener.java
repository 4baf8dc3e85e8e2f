// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

public abstract class AdColonyAdViewListener {

    public abstract void onRequestFilled(AdColonyAdView adView);

    public abstract void onRequestNotFilled(AdColonyZone zone);

    public abstract void onClicked(AdColonyAdView adView);
}
