// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

public class DTBAdSize {

    final String _slotUuid;

    public DTBAdSize(int width, int height, String slotUuid) {
        _slotUuid = slotUuid;
    }

    public static class DTBInterstitialAdSize extends DTBAdSize {

        public DTBInterstitialAdSize(String slotUuid) {
            super(0, 0, slotUuid);
        }
    }
}
