// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing in this stub, while Google's SDK starts its initialization.
     */
    public static void initialize(Context context) {
    }
}
