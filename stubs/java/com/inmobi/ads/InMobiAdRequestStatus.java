// Stand-in for the InMobi SDK so that SayMed's InMobi plugin runs here; not the vendor's code.
package com.inmobi.ads;

public class InMobiAdRequestStatus {
    public enum StatusCode {
        NO_FILL,
        NETWORK_UNREACHABLE,
        REQUEST_TIMED_OUT,
        AD_ACTIVE,
        REQUEST_PENDING,
        CALLED_FROM_WRONG_THREAD
    }

    private final StatusCode _statusCode;

    public InMobiAdRequestStatus(StatusCode statusCode) {
        _statusCode = statusCode;
    }

    public StatusCode getStatusCode() {
        return _statusCode;
    }

    public String getMessage() {
        return "Ad request failed: " + _statusCode;
    }
}
