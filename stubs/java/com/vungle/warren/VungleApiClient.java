// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

public class VungleApiClient {
    /**
     * One value only, unlike Vungle's enum.
     */
    public enum WrapperFramework {
        vunglehbs
    }
}
