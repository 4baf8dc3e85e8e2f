/*
 * Initializes the AdMob SDK for the mediation layer through a factory-built plugin. The config
 * copies AdMobPlugin.pluginConfig and marks it as not needing configuration. Because of that, init
 * ignores its JsonObject and only calls MobileAds.initialize with the application context.
 */
package by.pellevan.med.plugins.admob;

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

import com.google.android.gms.ads.MobileAds;
import com.google.gson.JsonObject;

final class AdMobInit implements InitPlugin
{
    final static Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps)
        {
            return new AdMobInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private static InitPluginConfig createConfig(PluginDeps deps)
    {
        return new InitPluginConfig.Builder(AdMobPlugin.pluginConfig)
            .needsConfiguration(false)
            .build();
    }

    private AdMobInit(PluginDeps deps)
    {
        this._deps = deps;
        this._config = createConfig(deps);
    }

    @Override
    public InitPluginConfig getConfig()
    {
        return this._config;
    }

    @RunAsync
    @Override
    public void init(JsonObject config, Listener listener)
    {
        // An exception from initialize or from onInitialized ends in onError with
        // PLUGIN_INIT_ERROR and the exception attached, instead of leaving init.
        try {
            MobileAds.initialize(this._deps.contextReference.getAppContext());
            listener.onInitialized();
        } catch (Exception e) {
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }

    /**
     * Looks for a non-empty APPLICATION_ID entry in the app's manifest meta-data. Missing
     * meta-data, an empty value or a failed package lookup all return false.
     */
    private static boolean manifestContainsSdkKey(Context context) {
        try {
            ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = app.metaData;

            if (metaData != null) {
                String key = metaData.getString("com.google.android.gms.ads.APPLICATION_ID");

                return !TextUtils.isEmpty(key);
            }
        } catch (PackageManager.NameNotFoundException ignore) {}

        return false;
    }
}
