// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    AdColonyAdView(Context context) {
        super(context);
    }

    public void setListener(AdColonyAdViewListener listener) {
    }

    public void destroy() {
    }
}
