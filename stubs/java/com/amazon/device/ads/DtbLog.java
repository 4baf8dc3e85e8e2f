// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

public final class DtbLog {

    private DtbLog() {
    }

    public static void enableCallerInfo(boolean enabled) {
    }
}
