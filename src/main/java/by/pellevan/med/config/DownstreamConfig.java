/*
 * Holds server settings parsed from JSON. At present that is just an optional banner refresh
 * interval; Nil is the instance with nothing set.
 */
package by.pellevan.med.config;

import androidx.annotation.Nullable;

import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonObject;

public final class DownstreamConfig {
    public static final DownstreamConfig Nil = new Builder().build();
    /**
     * Throws when the field's value cannot be read as an int. fromJson catches that.
     */
    public static DownstreamConfig fromJsonUnsafe(JsonObject json) {
        Builder builder = new Builder();
        if (json.has("bannerRefreshIntervalMs")) {
            builder.withBannerRefreshIntervalMillis(json.get("bannerRefreshIntervalMs").getAsInt());
        }
        return builder.build();
    }
    /**
     * Returns null for null input or for a parse failure, logging the exception in the second
     * case. Config then falls back to Nil.
     */
    @Nullable
    public static DownstreamConfig fromJson(@Nullable JsonObject json, ServerLog log) {
        if (json == null) {
            return null;
        }

        try {
            return fromJsonUnsafe(json);
        } catch (Exception e) {
            log.logException(e, "DownstreamConfig.fromJson");
            return null;
        }
    }

    /**
     * A null value means the server sent no interval.
     */
    private final Integer _bannerRefreshIntervalMillis;

    private DownstreamConfig(Builder builder) {
        _bannerRefreshIntervalMillis = builder._bannerRefreshIntervalMillis;
    }

    public Integer getBannerRefreshIntervalMillis() {
        return _bannerRefreshIntervalMillis;
    }

    public static class Builder {
        private Integer _bannerRefreshIntervalMillis = null;

        public Builder withBannerRefreshIntervalMillis(int bannerRefreshIntervalMillis) {
            this._bannerRefreshIntervalMillis = bannerRefreshIntervalMillis;
            return this;
        }

        public DownstreamConfig build() {
            return new DownstreamConfig(this);
        }
    }
}
