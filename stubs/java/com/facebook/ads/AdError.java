// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook.ads;

public class AdError {

    // the stand-in's no-fill code, used when no placement id is given
    static final int NO_FILL = 1001;

    private final int _errorCode;
    private final String _errorMessage;

    AdError(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }
}
