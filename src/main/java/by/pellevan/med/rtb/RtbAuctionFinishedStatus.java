/*
 * Enumerates two auction outcomes, each holding a fixed integer code that getCode returns.
 */
package by.pellevan.med.rtb;

public enum RtbAuctionFinishedStatus {
    Completed(1),
    NoAdsLoaded(2);

    private final int _code;

    RtbAuctionFinishedStatus(int code) {
        _code = code;
    }

    public int getCode() {
        return _code;
    }
}
