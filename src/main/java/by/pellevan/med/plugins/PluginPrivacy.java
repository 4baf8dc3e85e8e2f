/*
 * Privacy contract for plugins: consent and GDPR queries, plus listeners notified when consent
 * changes.
 */
package by.pellevan.med.plugins;

public interface PluginPrivacy {
    boolean hasGdprConsent();

    boolean canCollectPersonalInfo();

    Boolean isGdprApplicable();

    interface ConsentListener {
        void onConsentChanged();
    }

    void addConsentListener(ConsentListener listener);

    void removeConsentListener(ConsentListener listener);
}
