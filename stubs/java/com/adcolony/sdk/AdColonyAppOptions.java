// Stand-in for the AdColony SDK so that SayMed's AdColony plugin runs here; not the vendor's code.
package com.adcolony.sdk;

public class AdColonyAppOptions {

    public AdColonyAppOptions setMediationNetwork(String name, String version) {
        return this;
    }

    public AdColonyAppOptions setPrivacyFrameworkRequired(String framework, boolean required) {
        return this;
    }

    public AdColonyAppOptions setPrivacyConsentString(String framework, String consent) {
        return this;
    }
}
