/*
 * Initializes the shared AppLovin SDK for the mediation layer and keeps its consent flag in line
 * with the host's privacy settings. getConfig lazily builds a configuration that asks for
 * server-side setup only when the app manifest lacks the AppLovin SDK key. init registers a
 * consent listener and applies it once. It then picks the SDK instance from the config's appId, or
 * else from the manifest key, stores it in AppLovinPlugin for the ad plugins, and sets the
 * mediation provider and plugin version on it. Any exception during these steps is reported as an
 * init error instead of onInitialized.
 */
package by.pellevan.med.plugins.applovin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class AppLovinInit implements InitPlugin {
    /*pp*/ static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new AppLovinInit(deps);
        }
    };

    private final PluginDeps _deps;
    private InitPluginConfig _initConfig;

    private AppLovinInit(PluginDeps deps) {
        _deps = deps;
    }

    @Override
    public InitPluginConfig getConfig() {
        // Built once and cached, so the manifest lookup runs only on the first call.
        if (_initConfig == null) {
            _initConfig = new InitPluginConfig.Builder(AppLovinPlugin.pluginConfig)
                    .needsConfiguration(!manifestContainsSdkKey(_deps.contextReference.getAppContext()))
                    .needsAppStarted(true)
                    .build();
        }
        return _initConfig;
    }

    @Override
    @RunAsync
    public void init(JsonObject config, Listener initListener) {
        try {
            PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    AppLovinPrivacySettings.setHasUserConsent(_deps.privacy.canCollectPersonalInfo(), _deps.contextReference.getAppContext());
                }
            };
            // Registering keeps later consent changes flowing to the SDK; the direct call right
            // after applies the current state immediately.
            _deps.privacy.addConsentListener(consentListener);
            consentListener.onConsentChanged();
            JsonElement appId = config.get("appId");
            // A missing appId yields null, which TextUtils.isEmpty below treats the same as an
            // empty string.
            String appLovinSdkKey =  appId == null ? null : appId.getAsString();
            if (TextUtils.isEmpty(appLovinSdkKey)) {
                // needsConfiguration is true only when the manifest has no key, so with a key in
                // neither place init fails; otherwise the context-only getInstance picks up the
                // manifest key.
                if (getConfig().needsConfiguration()) {
                    initListener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "AppLovin sdk key is not set neither in manifest, nor in config", null);
                    return;
                }
                AppLovinPlugin.setInstance(AppLovinSdk.getInstance(_deps.contextReference.getAppContext()), _deps);
            } else {
                AppLovinSdkSettings sdkSettings = new AppLovinSdkSettings();
                AppLovinPlugin.setInstance(AppLovinSdk.getInstance(appLovinSdkKey, sdkSettings, _deps.contextReference.getAppContext()), _deps);
            }
            // Read back from AppLovinPlugin so both branches share the same follow-up setup.
            AppLovinSdk sdk = AppLovinPlugin.getInstance();
            sdk.setMediationProvider("SayMed");
            sdk.setPluginVersion(AppLovinPlugin.pluginConfig.getCanonicalPluginVersion());
        } catch (Exception e) {
            initListener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "Exception during AppLovin init", e);
            return;
        }
        // Outside the try, so an exception thrown by the listener itself is not reported as an
        // init error.
        initListener.onInitialized();
    }

    /**
     * A missing meta-data bundle, a missing or empty value, or an unknown package name all give
     * false.
     */
    private static boolean manifestContainsSdkKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData != null) {
                return !TextUtils.isEmpty(metaData.getString("applovin.sdk.key"));
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }
}
