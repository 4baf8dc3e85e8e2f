// Stand-in for the AppLovin SDK so that SayMed's AppLovin plugin runs here; not the vendor's code.
package com.applovin.adview;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends FrameLayout {

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize adSize, Context context) {
        super(context != null ? context : sdk.getApplicationContext());
        float density = getContext().getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (adSize.width * density));
        setMinimumHeight((int) (adSize.height * density));
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
    }

    public void setAdViewEventListener(AppLovinAdViewEventListener listener) {
    }

    /**
     * Renders nothing and never calls the listeners set above, unlike the AppLovin SDK, which
     * draws the ad into this view.
     */
    public void renderAd(AppLovinAd ad) {
    }

    public void destroy() {
    }
}
