// Stand-in for the AppLovin SDK so that SayMed's AppLovin plugin runs here; not the vendor's code.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialAd {

    private AppLovinInterstitialAd() {
    }

    /**
     * The sdk and context are ignored in this stub; AppLovin builds its dialog from both.
     */
    public static AppLovinInterstitialAdDialog create(AppLovinSdk sdk, Context context) {
        return new AppLovinInterstitialAdDialog();
    }
}
