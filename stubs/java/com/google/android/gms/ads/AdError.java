// Stand-in for the Google Mobile Ads SDK so that SayMed's AdMob plugin runs here; not the vendor's code.
package com.google.android.gms.ads;

public class AdError {

    private final int _code;

    public AdError(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
