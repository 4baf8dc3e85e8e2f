// Stand-in for the Unity Ads SDK so that SayMed's Unity Ads plugin runs here; not the vendor's code.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData extends MetaData {
    public MediationMetaData(Context context) {
        super(context);
    }

    /**
     * These setters ignore their values in this stub, unlike Unity Ads.
     */
    public void setName(String name) {
    }

    public void setVersion(String version) {
    }

    public void setOrdinal(int ordinal) {
    }

    public void setMissedImpressionOrdinal(int ordinal) {
    }
}
