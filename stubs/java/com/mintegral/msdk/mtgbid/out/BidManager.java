// Stand-in for the Mintegral SDK so that SayMed's Mintegral plugin runs here; not the vendor's code.
package com.mintegral.msdk.mtgbid.out;

import android.content.Context;

public class BidManager {
    /**
     * A fixed token in this stub, not one the Mintegral SDK generates.
     */
    public static String getBuyerUid(Context context) {
        return "stand-in-buyer-uid";
    }
}
