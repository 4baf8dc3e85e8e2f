// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();

    private AdSize() {
    }
}
