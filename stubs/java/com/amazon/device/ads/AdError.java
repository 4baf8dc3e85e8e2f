// Stand-in for the Amazon APS SDK so that SayMed's APS plugin runs here; not the vendor's code.
package com.amazon.device.ads;

public class AdError {

    private final ErrorCode _code;
    private final String _message;

    AdError(ErrorCode code, String message) {
        _code = code;
        _message = message;
    }

    public ErrorCode getCode() {
        return _code;
    }

    public String getMessage() {
        return _message;
    }

    public enum ErrorCode {
        NO_FILL,
        NETWORK_ERROR,
        NETWORK_TIMEOUT,
        REQUEST_ERROR
    }
}
