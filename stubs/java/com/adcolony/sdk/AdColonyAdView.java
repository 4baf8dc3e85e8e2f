// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {

    AdColonyAdView(Context context, AdColonyAdSize size) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (size.width * density));
        setMinimumHeight((int) (size.height * density));
    }

    public void setListener(AdColonyAdViewListener listener) {
    }

    public void destroy() {
    }
}
