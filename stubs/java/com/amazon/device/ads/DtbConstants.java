// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

public final class DtbConstants {

    public static final String SDK_VERSION = "8.3.0";

    private DtbConstants() {
    }
}
