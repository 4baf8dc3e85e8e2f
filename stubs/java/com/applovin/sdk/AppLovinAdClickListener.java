// Stand-in for the AppLovin SDK so that SayMed's AppLovin plugin runs here; not the vendor's code.
package com.applovin.sdk;

public interface AppLovinAdClickListener {

    void adClicked(AppLovinAd ad);
}
