/*
 * Carries one client RTB attempt event (started, filled, not filled, error or expired) as an
 * immutable report serialised to JSON. A Builder collects the fields, with -1 or 0 meaning "not
 * set". build copies them into the report and runs consistency checks that log problems to the
 * server log without rejecting the report. toJson then writes only the fields that are set, so
 * unset values never reach the payload.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;

import com.google.gson.JsonObject;

import java.util.Locale;

public final class ClientRtbReport implements JsonReport {
    /**
     * Each status maps to the numeric code sent as "status" in the JSON.
     */
    public enum Status {
        AttemptStarted(600),
        AttemptFilled(601),
        AttemptNotFilled(603),
        AttemptError(605),
        AttemptExpired(606);

        private final int _value;

        Status(int value) {
            this._value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Error code and message pair, written to JSON only when the status is AttemptError.
     */
    public static final class Error {
        private final int _errorCode;
        private final String _reason;

        public Error(int errorCode, String reason) {
            this._errorCode = errorCode;
            this._reason = reason;
        }
    }

    public static final class Builder {
        private String _sessionId = null;
        private int _seq = 0;
        private String _lineItemId = null;
        private String _waterfallId = null;
        /**
         * -1 marks an unset cpm, and likewise an unset attempt latency, so that 0 stays a valid
         * value; check and toJson rely on these sentinels.
         */
        private int _cpm = -1;
        private String _cpmPrecision = null;
        private int _sdkVersion = 0;
        private int _pluginVersion = 0;
        private String _networkSdkVersion = null;
        private long _timestamp = 0L;
        private Status _status = null;
        private Error _error = null;
        private int _attemptLatency = -1;
        private int _idleTime = 0;

        public Builder withSessionId(String sessionId, int seq) {
            _sessionId = sessionId;
            _seq = seq;
            return this;
        }

        public Builder withLineItem(String lineItem) {
            _lineItemId = lineItem;
            return this;
        }

        public Builder withWaterfallId(String waterfallId) {
            _waterfallId = waterfallId;
            return this;
        }

        public Builder withCpm(int cpm) {
            _cpm = cpm;
            // cpm and precision are always set together here, which is the pairing that check
            // verifies.
            _cpmPrecision = LineItem.exactPrecision;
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
            // Converts milliseconds to whole seconds, so 1700000123456 ms gives 1700000123.
            _timestamp = System.currentTimeMillis() / 1000L;
            return this;
        }

        public Builder withStatus(Status status) {
            _status = status;
            return this;
        }

        public Builder withAttemptLatencyMs(int latencyMs) {
            _attemptLatency = latencyMs;
            return this;
        }

        public Builder withError(int errorCode, String reason) {
            _error = new Error(errorCode, reason);
            return this;
        }

        /**
         * toJson drops idleTime unless it is positive, and check flags an expired report whose
         * idle time is not positive. Mapping 0 to 1 keeps an expiry in the same millisecond as the
         * finish valid.
         */
        public Builder withIdleTime(int idleTime) {
            // an idle time of exactly 0 is reported as 1
            _idleTime = (idleTime == 0) ? 1 : idleTime;
            return this;
        }

        /**
         * The serverLog is used only for the checks run during construction.
         */
        public ClientRtbReport build(ServerLog serverLog) {
            return new ClientRtbReport(this, serverLog);
        }
    }

    private final String _sessionId;
    private final int _seq;
    private final String _lineItemId;
    private final String _waterfallId;
    private final int _cpm;
    private final String _cpmPrecision;
    private final int _sdkVersion;
    private final int _pluginVersion;
    private final String _networkSdkVersion;
    private final long _timestamp;
    private final Status _status;
    private final int _attemptLatency;
    private final int _idleTime;
    private final Error _error;

    private ClientRtbReport(Builder builder, ServerLog serverLog) {
        this._sessionId = builder._sessionId;
        this._seq = builder._seq;
        this._lineItemId = builder._lineItemId;
        this._waterfallId = builder._waterfallId;
        this._cpm = builder._cpm;
        this._cpmPrecision = builder._cpmPrecision;
        this._sdkVersion = builder._sdkVersion;
        this._pluginVersion = builder._pluginVersion;
        this._networkSdkVersion = builder._networkSdkVersion;
        this._timestamp = builder._timestamp;
        this._status = builder._status;
        this._attemptLatency = builder._attemptLatency;
        this._idleTime = builder._idleTime;
        this._error = builder._error;
        // Checks run after all fields are copied, since they compare several of them.
        check(serverLog);
    }

    private void check(@NonNull ServerLog serverLog) {
        // Finished statuses need a latency: a report built with AttemptFilled but no
        // withAttemptLatencyMs keeps -1 and is logged here.
        if ((_status == Status.AttemptFilled || _status == Status.AttemptNotFilled || _status == Status.AttemptError) && _attemptLatency < 0) {
            serverLog.logError(ErrorCodes.REPORT_ERROR,
                               String.format(Locale.ENGLISH, "Attempt latency for %s is %d", _lineItemId, _attemptLatency));
        }
        // Logs when exactly one of cpm and precision is set, such as a cpm of -1 with a non-null
        // precision.
        if ((_cpm >= 0) != (_cpmPrecision != null)) {
            serverLog.logError(ErrorCodes.REPORT_ERROR,
                               String.format(Locale.ENGLISH, "%s cpm: %d, cpmPrecision: %s", _lineItemId, _cpm, _cpmPrecision));
        }
        // Expired reports need a positive idle time; for other statuses only a negative value is
        // logged, since 0 means unset.
        if (_status == Status.AttemptExpired) {
            if (_idleTime <= 0) {
                serverLog.logError(ErrorCodes.REPORT_ERROR,
                                   String.format(Locale.ENGLISH, "Idle time for %s is %d", _lineItemId, _idleTime));
            }
        } else if (_idleTime < 0) {
            if (_idleTime <= 0) {
                serverLog.logError(ErrorCodes.REPORT_ERROR,
                                   String.format(Locale.ENGLISH, "Idle time for %s is %d", _lineItemId, _idleTime));
            }
        }

        // The report is still built and can be sent without a waterfallSid.
        if (_waterfallId == null) {
            serverLog.logError(ErrorCodes.REPORT_ERROR, "Client rtb report has no waterfallId");
        }
    }

    @Override
    public JsonObject toJson() {
        final JsonObject json = new JsonObject();
        if (_sessionId != null) {
            json.addProperty("sessionId", _sessionId);
        }
        // seq, sdkVersion and pluginVersion are written even at their default of 0.
        json.addProperty("seq", _seq);
        if (_lineItemId != null) {
            json.addProperty("lineitemSid", _lineItemId);
        }
        if (_waterfallId != null) {
            json.addProperty("waterfallSid", _waterfallId);
        }
        if (_cpm >= 0) {
            json.addProperty("cpm", _cpm);
        }
        if (_cpmPrecision != null) {
            json.addProperty("precision", _cpmPrecision);
        }
        json.addProperty("sdkVersion", _sdkVersion);
        json.addProperty("pluginVersion", _pluginVersion);
        // Unlike the other string fields, networkVersion is added without a null check.
        json.addProperty("networkVersion", _networkSdkVersion);
        // A zero timestamp means none was set, so "ts" is left out.
        if (_timestamp > 0) {
            json.addProperty("ts", _timestamp);
        }
        if (_status != null) {
            json.addProperty("status", _status.getValue());
        }
        if (_attemptLatency >= 0) {
            json.addProperty("attemptLatency", _attemptLatency);
        }
        if (_idleTime > 0) {
            json.addProperty("idleTime", _idleTime);
        }
        // An error set on a report with any other status is dropped from the JSON.
        if (_error != null && _status == Status.AttemptError) {
            json.addProperty("attemptErrorCode", _error._errorCode);
            json.addProperty("attemptErrorMessage", _error._reason);
        }

        return json;
    }

    @Override
    @NonNull
    public String toString() {
        return toJson().toString();
    }
}
