/*
 * Immutable JSON report of one waterfall event, assembled through the nested Builder and
 * serialized by toJson. The Builder takes a required Status and optional session, waterfall, SDK
 * version, timestamp, line item, attempt count and latency values, and build copies every one of
 * them into a new report. toJson always writes status, sessionId, seq, waterfallSid, sdkVersion
 * and ts. It adds the line item keys, attempt count and latency only when they carry a value.
 * toString returns the same JSON text.
 */
package by.pellevan.med.log;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;

import com.google.gson.JsonObject;

public final class WaterfallReport implements JsonReport{
    /**
     * Must be non-null, because toJson calls getValue on it without a check.
     */
    private final Status _status;
    private final String _sessionId;
    private final int _seq;
    private final String _waterfallSid;
    private final int _sdkVersion;
    private final long _timestamp;
    private final LineItem _lineItem;
    private final int _waterfallAttemptsCount;
    private final int _waterfallLatency;

    private WaterfallReport(final Builder builder) {
        _status = builder._status;
        _sessionId = builder._sessionId;
        _seq = builder._seq;
        _waterfallSid = builder._waterfallSid;
        _sdkVersion = builder._sdkVersion;
        _timestamp = builder._timestamp;
        _lineItem = builder._lineItem;
        _waterfallAttemptsCount = builder._waterfallAttemptsCount;
        _waterfallLatency = builder._waterfallLatency;
    }

    @Override
    public JsonObject toJson() {
        final JsonObject result = new JsonObject();

        result.addProperty("status", _status.getValue());
        result.addProperty("sessionId", _sessionId);
        result.addProperty("seq", _seq);

        result.addProperty("waterfallSid", _waterfallSid);
        result.addProperty("sdkVersion", _sdkVersion);

        result.addProperty("ts", _timestamp);

        // The keys lineitemSid, cpm and precision are written together or not at all, depending on
        // whether the Builder got a line item.
        if (_lineItem != null) {
            result.addProperty("lineitemSid", _lineItem.getId());
            result.addProperty("cpm", _lineItem.getCpm());
            result.addProperty("precision", _lineItem.getCpmPrecision());
        }

        // Zero, which is the Builder default, and negative counts are left out, so a report built
        // without withAttemptsCount has no such key.
        if (_waterfallAttemptsCount > 0)
            result.addProperty("waterfallAttemptsCount", _waterfallAttemptsCount);
        // The Builder starts latency at -1, so this key is omitted unless withLatency set 0 or
        // more; a latency of 0 is still written.
        if (_waterfallLatency >= 0)
            result.addProperty("waterfallLatency", _waterfallLatency);

        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return toJson().toString();
    }

    public enum Status {
        WaterfallStarted(700),
        WaterfallFilled(701),
        WaterfallNotFilled(702);

        private final int _value;

        Status(final int value) {
            _value = value;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Setters return this so that calls chain, and build may be called more than once to produce
     * separate reports with the same values.
     */
    public static final class Builder {
        private final Status _status;
        private String _sessionId;
        private int _seq;
        private String _waterfallSid;
        private int _sdkVersion;
        private long _timestamp;
        private LineItem _lineItem;
        private int _waterfallAttemptsCount;
        /**
         * The -1 marks "not measured" for the check in toJson.
         */
        private int _waterfallLatency = -1;

        public Builder(final Status status) {
            _status = status;
        }

        public Builder withSession(
                final String sessionId,
                final int sessionSeq
        ) {
            _sessionId = sessionId;
            _seq = sessionSeq;
            return this;
        }

        public Builder withWaterfall(final String waterfallSid) {
            _waterfallSid = waterfallSid;
            return this;
        }

        public Builder withSdkVersion(final int version) {
            _sdkVersion = version;
            return this;
        }

        /**
         * Stores the value unchanged, so the caller chooses the unit; withTimestampNow writes
         * whole seconds instead.
         */
        public Builder withTimestamp(final long timestamp) {
            _timestamp = timestamp;
            return this;
        }

        public Builder withTimestampNow() {
            // Integer division drops the milliseconds, e.g. 1,234,567 ms becomes 1,234.
            _timestamp = System.currentTimeMillis() / 1000;
            return this;
        }

        public Builder withLineItem(final LineItem lineItem) {
            _lineItem = lineItem;
            return this;
        }

        public Builder withAttemptsCount(final int waterfallAttemptsCount) {
            _waterfallAttemptsCount = waterfallAttemptsCount;
            return this;
        }

        public Builder withLatency(final int latency) {
            _waterfallLatency = latency;
            return this;
        }

        public WaterfallReport build() {
            return new WaterfallReport(this);
        }
    }
}
