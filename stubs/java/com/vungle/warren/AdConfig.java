// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER(320, 50);

        final int width;
        final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public AdConfig() {
    }
}
