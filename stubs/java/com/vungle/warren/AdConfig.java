// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER
    }

    public AdConfig() {
    }
}
