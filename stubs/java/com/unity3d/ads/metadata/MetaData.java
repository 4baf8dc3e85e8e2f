// Stand-in for the Unity Ads SDK so that SayMed's Unity Ads plugin runs here; not the vendor's code.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MetaData {
    public MetaData(Context context) {
    }

    /**
     * Values are dropped and never committed in this stub, unlike Unity Ads.
     */
    public void set(String key, Object value) {
    }

    public void commit() {
    }
}
