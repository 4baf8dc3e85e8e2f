/*
 * Immutable holder of a player's GDPR applicability, consent, consent timestamp and country, built
 * through the nested Builder. The builder fixes applicability at construction and defaults consent
 * to Unknown, the timestamp to 0 and the country to null. build copies these values into the
 * private constructor, so a response never changes after creation.
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.UserGdprConsent;

public class PlayerResponse {
    private final boolean _isGdprApplicable;
    private final UserGdprConsent _gdprConsent;
    private final long _gdprConsentTimestamp;
    private final String _country;

    /**
     * Each with-method overwrites the earlier value and returns the same builder so calls chain.
     * build may be called again, and each call yields a separate snapshot.
     */
    public static class Builder{
        private final boolean _isGdprApplicable;

        private UserGdprConsent _gdprConsent = UserGdprConsent.Unknown;
        private long _gdprConsentTimestamp = 0;
        private String _country = null;

        public Builder(boolean isGdprApplicable) {
            _isGdprApplicable = isGdprApplicable;
        }

        /**
         * Consent and its timestamp are always set together, so they stay paired.
         */
        public Builder withGdprConsent(@NonNull UserGdprConsent consent, long consentTimestamp){
            _gdprConsent = consent;
            _gdprConsentTimestamp = consentTimestamp;

            return this;
        }

        public Builder withCountry(String country){
            _country = country;

            return this;
        }

        public PlayerResponse build() {
            return new PlayerResponse(this);
        }
    }

    private PlayerResponse(Builder builder) {
        _isGdprApplicable = builder._isGdprApplicable;
        _gdprConsent = builder._gdprConsent;
        _gdprConsentTimestamp = builder._gdprConsentTimestamp;
        _country = builder._country;
    }

    public boolean isGdprApplicable() {
        return _isGdprApplicable;
    }

    public UserGdprConsent getGdprConsent() {
        return _gdprConsent;
    }

    public long getGdprConsentTs() {
        return _gdprConsentTimestamp;
    }

    /**
     * Null when withCountry was never called or was given null.
     */
    @Nullable
    public String getCountry() {
        return _country;
    }
}
