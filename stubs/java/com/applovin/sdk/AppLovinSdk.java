// Stand-in for the AppLovin SDK so that SayMed's AppLovin plugin runs here; not the vendor's code.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static final String VERSION = "9.14.4";

    private final Context _context;
    private final AppLovinAdService _adService = new AppLovinAdService();

    private AppLovinSdk(Context context) {
        _context = context.getApplicationContext();
    }

    public static AppLovinSdk getInstance(Context context) {
        return new AppLovinSdk(context);
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        return getInstance(context);
    }

    public AppLovinAdService getAdService() {
        return _adService;
    }

    public void setMediationProvider(String mediationProvider) {
    }

    public void setPluginVersion(String pluginVersion) {
    }

    public boolean isEnabled() {
        return true;
    }

    // the context banner views fall back to when no Activity is given
    public Context getApplicationContext() {
        return _context;
    }
}
