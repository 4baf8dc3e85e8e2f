// Stand-in for the Facebook Audience Network SDK so that SayMed's Facebook plugin runs here; not the vendor's code.
package com.facebook;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * The flag is ignored in this stub, while the Facebook SDK applies it.
     */
    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
    }
}
