// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int _exceptionCode;

    public VungleException(int code) {
        super("Vungle error code " + code);
        _exceptionCode = code;
    }

    public int getExceptionCode() {
        return _exceptionCode;
    }
}
