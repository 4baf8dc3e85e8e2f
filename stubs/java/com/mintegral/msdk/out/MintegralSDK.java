// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.out;

import android.content.Context;

public class MintegralSDK {
    public static void init(Context context, String appId, String appKey) {
    }
}
