/*
 * Carries the options used while parsing waterfall JSON and forwards parse problems to an optional
 * server log. The flags are set by chained setters that return this and are read by WaterfallData
 * during parsing. Silent mode both turns item parse failures into a null waterfall and mutes all
 * logging here.
 */
package by.pellevan.med.mediation;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ServerLog;

public class WaterfallLoader {

    /**
     * Defaults: parse errors are logged rather than nulling the waterfall, and RTB line items are
     * kept.
     */
    private boolean _silentNullOnParseErrors = false;
    private boolean _allowRtbLineItems = true;

    private final ServerLog _log;

    /**
     * Without a server log, logException and logError do nothing.
     */
    public WaterfallLoader() {
        _log = null;
    }

    public WaterfallLoader(ServerLog serverLog) {
        _log = serverLog;
    }

    public WaterfallLoader silentNullOnParseErrors(boolean silentNullOnParseErrors) {
        this._silentNullOnParseErrors = silentNullOnParseErrors;
        return this;
    }

    public WaterfallLoader allowRtbLineItems(boolean allowRtbLineItems) {
        this._allowRtbLineItems = allowRtbLineItems;
        return this;
    }

    public boolean silentNullOnParseErrors() {
        return _silentNullOnParseErrors;
    }

    public boolean allowRtbLineItems() {
        return _allowRtbLineItems;
    }

    /**
     * Non-RTB items are always kept; RTB items are kept only when allowRtbLineItems is true.
     */
    public boolean consumeLineItem(LineItem lineItem) {
        if (lineItem.isRtbLineItem()) {
            return _allowRtbLineItems;
        }

        return true;
    }

    /**
     * Logging is skipped in silent mode and when no server log was given.
     */
    public void logException(int errorCode, Throwable exception, String method) {
        if (!_silentNullOnParseErrors && _log != null) {
            _log.logException(errorCode, exception, method);
        }
    }

    public void logError(int errorCode, String errorMessage) {
        if (!_silentNullOnParseErrors && _log != null) {
            _log.logError(errorCode, errorMessage);
        }
    }
}
