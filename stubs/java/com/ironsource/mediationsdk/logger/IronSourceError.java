// Stand-in for the IronSource SDK so that SayMed's IronSource plugin runs here; not the vendor's code.
package com.ironsource.mediationsdk.logger;

public class IronSourceError {
    private final int _errorCode;
    private final String _errorMessage;

    public IronSourceError(int errorCode, String errorMessage) {
        _errorCode = errorCode;
        _errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    @Override
    public String toString() {
        return "errorCode:" + _errorCode + ", errorMessage:" + _errorMessage;
    }
}
