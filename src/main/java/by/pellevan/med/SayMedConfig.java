/*
 * Immutable settings for starting the mediation SDK, assembled through a builder. They cover the
 * application id, one waterfall id per ad format, log level, banner refresh interval, and optional
 * device id and app version. The builder turns empty ids into null, then passes each waterfall id
 * and the log level through a Mode override method and stores what it returns. build copies every
 * field, and getWaterfalls lists the ids of the formats left enabled.
 */
package by.pellevan.med;

import androidx.annotation.Nullable;

import by.pellevan.med.config.Mode;

import java.util.ArrayList;
import java.util.List;

public final class SayMedConfig {
    /**
     * Defaults are log level Warning and a 60000 ms refresh interval; every other field stays null
     * until set. Setters chain and may run in any order, and a later call replaces an earlier
     * value.
     */
    public static class Builder {
        private final String _appId;
        private String _bannerId;
        private String _interstitialId;
        private String _rewardedId;
        private LogLevel _logLevel = LogLevel.Warning;
        private int _bannerRefreshIntervalMillis = 60000;
        private String _deviceId = null;
        private String _appVersion = null;

        public Builder(String appId) {
            _appId = appId;
        }

        public Builder withBannerId(String bannerId) {
            // The override receives null for an empty id, so an empty string is treated like null.
            _bannerId = Mode.overrideBannerWaterfall(getId(bannerId));
            return this;
        }

        public Builder withInterstitialId(String interstitialId) {
            _interstitialId = Mode.overrideInterstitialWaterfall(getId(interstitialId));
            return this;
        }

        public Builder withRewardedId(String rewardedId) {
            _rewardedId = Mode.overrideRewardedWaterfall(getId(rewardedId));
            return this;
        }

        public Builder withLogLevel(LogLevel logLevel) {
            _logLevel = Mode.overrideLogLevel(logLevel);
            return this;
        }

        /**
         * No range check, so zero or negative values are stored as given.
         */
        public Builder withBannerRefreshIntevalMillis(int bannerRefreshInterval) {
            _bannerRefreshIntervalMillis = bannerRefreshInterval;
            return this;
        }

        public Builder withDeviceId(@Nullable String value) {
            _deviceId = value;
            return this;
        }

        public Builder withAppVersion(@Nullable String value) {
            _appVersion = value;
            return this;
        }

        /**
         * May be called repeatedly; each call snapshots the builder's current values into a new
         * config.
         */
        public SayMedConfig build() { return new SayMedConfig(this); }

        /**
         * Maps both null and the empty string to null, so either one leaves a format off.
         */
        private static String getId(String externalId) {
            return (externalId == null || externalId.isEmpty()) ? null : externalId;
        }
    }

    private final String _appId;

    private final String _bannerId;
    private final String _interstitialId;
    private final String _rewardedId;
    private final LogLevel _logLevel;
    private final int _bannerRefreshIntervalMillis;
    private final String _deviceId;
    private final String _appVersion;

    private SayMedConfig(Builder builder) {
        _appId = builder._appId;
        _bannerId = builder._bannerId;
        _logLevel = builder._logLevel;
        _interstitialId = builder._interstitialId;
        _rewardedId = builder._rewardedId;
        _bannerRefreshIntervalMillis = builder._bannerRefreshIntervalMillis;
        _deviceId = builder._deviceId;
        _appVersion = builder._appVersion;
    }

    /**
     * Returns SayKit application id.
     * @return SayKit application id.
     */
    public String getAppId() {
        return _appId;
    }

    /**
     * Returns SayKit banner id.
     * @return SayKit banner id or null if banner is disabled.
     */
    public @Nullable String getBannerId() {
        return _bannerId;
    }

    /**
     * Returns SayKit interstitial id.
     * @return SayKit interstitial id or null if interstitial is disabled.
     */
    public @Nullable String getInterstitialId() {
        return _interstitialId;
    }

    /**
     * Returns SayKit rewarded id.
     * @return SayKit rewarded id or null if rewarded is disabled.
     */
    public @Nullable String getRewardedId() {
        return _rewardedId;
    }

    /**
     * Returns SayKit logs level.
     * @return SayKit logs level.
     */
    public LogLevel getLogLevel() {
        return _logLevel;
    }

    public int getBannerRefreshIntervalMillis() {
        return _bannerRefreshIntervalMillis;
    }

    @Nullable public String getDeviceId() { return _deviceId; }
    @Nullable public String getAppVersion() { return _appVersion; }

    /**
     * Ids are added in banner, interstitial, rewarded order, skipping nulls and keeping
     * duplicates. With only interstitial and rewarded set, the result has two elements. Each call
     * builds a new mutable list.
     */
    public List<String> getWaterfalls() {
        ArrayList<String> list = new ArrayList<>();
        if (_bannerId != null)
            list.add(_bannerId);
        if (_interstitialId != null)
            list.add(_interstitialId);
        if (_rewardedId != null)
            list.add(_rewardedId);
        return list;
    }
}
