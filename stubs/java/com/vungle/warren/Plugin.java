// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

public class Plugin {
    /**
     * Records nothing here, unlike Vungle.
     */
    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
    }
}
