/*
 * Builds one custom-event log entry for the server as a Gson JsonObject. A Builder collects
 * session, version, timestamp, line-item, message and exception details, and build() copies them
 * into the immutable report. toJson writes only the values that were set, plus the fixed status
 * 500, the error code and a message. getMessage assembles that message from the accumulated text,
 * the exception's cause chain and an optional method prefix, and formatException reduces each
 * throwable to its toString and its top stack frame.
 */
package by.pellevan.med.log;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class CustomReport implements JsonReport {
    /**
     * Written as "status" in every JSON this class produces; LineItemReport's Status values run
     * from 100 to 400, so they never equal it.
     */
    private static final int CUSTOM_EVENT_STATUS = 500;

    private final String _sessionId;
    private final int _seq;

    private final int _sdkVersion;
    private final int _pluginVersion;
    private final String _networkSdkVersion;
    private final long _timestamp;

    private final int _errorCode;
    private final String _message;

    private final String _lineItemId;
    private final String _waterfallId;
    private final PluginNetwork _network;
    private final Throwable _t;

    private final String _method;

    private final int _cpm;
    private final String _cpmPrecision;

    private CustomReport(Builder builder) {
        this._sessionId = builder._sessionId;
        this._seq = builder._seq;
        this._sdkVersion = builder._sdkVersion;
        this._pluginVersion = builder._pluginVersion;
        this._networkSdkVersion = builder._networkSdkVersion;
        this._timestamp = builder._timestamp;

        this._errorCode = builder._errorCode;
        // The builder keeps message lines in a StringBuilder; converting it to a String here means
        // later withMessage calls on the same builder do not change this report.
        if (builder._message != null) {
            this._message = builder._message.toString();
        } else {
            this._message = null;
        }

        this._lineItemId = builder._lineItemId;
        this._waterfallId = builder._waterfallId;
        this._network = builder._network;
        this._t = builder._t;

        this._method = builder._method;

        this._cpm = builder._cpm;
        this._cpmPrecision = builder._cpmPrecision;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    @Override
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        if (_sessionId != null) {
            json.addProperty("sessionId", _sessionId);
        }
        json.addProperty("seq", _seq);

        if (_lineItemId != null) {
            json.addProperty("lineitemSid", _lineItemId);
        }
        if (_waterfallId != null) {
            json.addProperty("waterfallSid", _waterfallId);
        }
        if (_network != null) {
            json.addProperty("networkId", _network.getValue());
        }
        // -1 is the builder's "no CPM" default, so a CPM of 0 is still written.
        if (_cpm >= 0) {
            json.addProperty("cpm", _cpm);
        }
        if (_cpmPrecision != null) {
            json.addProperty("precision", _cpmPrecision);
        }

        json.addProperty("sdkVersion", _sdkVersion);
        json.addProperty("pluginVersion", _pluginVersion);
        if (_networkSdkVersion != null) {
            json.addProperty("networkVersion", _networkSdkVersion);
        }
        // Zero, the value when no timestamp method was called, leaves "ts" out.
        if (_timestamp > 0) {
            json.addProperty("ts", _timestamp);
        }

        json.addProperty("status", CUSTOM_EVENT_STATUS);
        json.addProperty("customEventCode", _errorCode);
        json.addProperty("customEventMessage", getMessage());

        return json;
    }

    /**
     * Message only gives the message; exception only gives the formatted chain; both give the
     * message, a newline, then the chain; neither gives "". The method prefix applies in every
     * case, e.g. method "load" with nothing else gives "In method load: ".
     */
    private String getMessage() {
        String main = "";
        if (_message != null || _t != null) {
            if (_message != null && _t == null) {
                main = _message;
            } else {
                StringBuilder builder;

                if (_message == null) {
                    builder = new StringBuilder();
                } else {
                    builder = new StringBuilder(_message);
                    builder.append('\n');
                }
                // Append the exception and its whole cause chain
                Throwable exception = _t;
                while (true) {
                    builder.append(formatException(exception));
                    // Stops at the end of the chain or at a throwable that is its own cause, which
                    // would otherwise repeat forever.
                    if (exception.getCause() == null || exception.getCause() == exception) {
                        break;
                    }
                    builder.append("\nCaused by: ");
                    exception = exception.getCause();
                }
                main = builder.toString();
            }
        }
        return (_method == null ? "" : "In method " + _method + ": ") + main;
    }

    private static String formatException(Throwable t) {
        StackTraceElement[] elements = t.getStackTrace();
        // Without any frames, only the throwable's toString is used.
        if (elements == null || elements.length == 0) {
            return t.toString();
        }

        StackTraceElement element = elements[0];
        return String.format(Locale.ENGLISH, "%s (%s.%s in %s:%d)", t.toString(), element.getClassName(), element.getMethodName(), element.getFileName(), element.getLineNumber());
    }

    public static final class Builder {
        /**
         * The error code is the only required value and cannot change after construction; every
         * other field is optional.
         */
        private final int _errorCode;
        private String _sessionId;
        private int _seq;
        private int _sdkVersion;
        private int _pluginVersion;
        private String _networkSdkVersion;
        private long _timestamp;
        private Throwable _t;
        private StringBuilder _message;
        private String _lineItemId;
        private String _waterfallId;
        private PluginNetwork _network;
        private String _method;
        /**
         * -1 marks the CPM as unset until withLineItem supplies one.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;

        public Builder(int errorCode) {
            this._errorCode = errorCode;
        }

        /**
         * Without this call seq stays 0 and is still written.
         */
        public Builder withSessionId(String sessionId, int seq) {
            _sessionId = sessionId;
            _seq = seq;

            return this;
        }

        public Builder withSdkVersion(int sdkVersion) {
            _sdkVersion = sdkVersion;

            return this;
        }

        public Builder withPluginVersion(int pluginVersion, String networkSdkVersion) {
            _pluginVersion = pluginVersion;
            _networkSdkVersion = networkSdkVersion;

            return this;
        }

        public Builder withTimestampSeconds(long timestampSeconds) {
            _timestamp = timestampSeconds;

            return this;
        }

        public Builder withTimestampNow() {
            // Truncates milliseconds to whole epoch seconds, the same unit withTimestampSeconds
            // takes.
            _timestamp = System.currentTimeMillis() / 1000L;

            return this;
        }

        public Builder withException(Throwable exception) {
            _t = exception;

            return this;
        }

        /**
         * Each call adds a line: "a" then "b" gives "a\nb". A null argument is appended as the
         * text "null".
         */
        public Builder withMessage(String message) {
            if (_message == null) {
                _message = new StringBuilder();
                _message.append(message);
            } else {
                _message.append('\n').append(message);
            }

            return this;
        }

        /**
         * lineItem must be non-null. This overwrites the waterfall id and network, so whichever of
         * this, withWaterfallId and withNetwork runs last wins.
         */
        public Builder withLineItem(LineItem lineItem) {
            _lineItemId = lineItem.getId();
            _waterfallId = lineItem.getWaterfallId();
            _network = lineItem.getNetwork();
            _cpm = lineItem.getCpm();
            _cpmPrecision = lineItem.getCpmPrecision();

            return this;
        }

        public Builder withWaterfallId(String waterfallId) {
            _waterfallId = waterfallId;

            return this;
        }

        public Builder withMethod(String method) {
            _method = method;

            return this;
        }

        public Builder withNetwork(PluginNetwork network) {
            _network = network;
            return this;
        }

        /**
         * May be called more than once; each report freezes its own copy of the message.
         */
        public CustomReport build() {
            return new CustomReport(this);
        }
    }
}
