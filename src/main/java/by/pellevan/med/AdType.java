/*
 * Lists the three ad formats, each with a fixed integer code. It maps codes back to constants and
 * maps constants to the format strings used in the MoPub JSON.
 */
package by.pellevan.med;

import androidx.annotation.Nullable;

public enum AdType {
    Banner(1),
    Interstitial(2),
    Rewarded(3);

    private final int _value;

    private static final String moPubBanner = "banner";
    private static final String moPubInterstitial = "full";
    private static final String moPubRewarded = "rewarded_video";

    AdType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Scans values() and returns null for any code other than 1 to 3, for example 0 or 4, so
     * callers must check the result.
     */
    public static @Nullable AdType valueOf(int value) {
        for (AdType adType: values()) {
            if (adType._value == value) {
                return adType;
            }
        }
        return null;
    }

    public String toMoPubString() {
        switch (this){
            case Banner: return moPubBanner;
            case Interstitial: return moPubInterstitial;
            case Rewarded: return moPubRewarded;
            default: return "unknown";
        }
    }
}
