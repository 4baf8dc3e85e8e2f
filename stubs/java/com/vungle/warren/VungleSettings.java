// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

public class VungleSettings {
    public static class Builder {
        public Builder() {
        }

        /**
         * Stores nothing, unlike Vungle's.
         */
        public Builder disableBannerRefresh() {
            return this;
        }

        public VungleSettings build() {
            return new VungleSettings();
        }
    }

    private VungleSettings() {
    }
}
