/*
 * Initializes the APS SDK. It reads appId from the plugin config, registers it with the current
 * Activity, and in test mode turns on SDK logging and two internal debug switches through
 * reflection. Success is reported to the listener before the ad service is set up.
 * APSAdService.init then runs with the same config on _deps.handler, which starts the bid
 * requests.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;

import com.amazon.device.ads.AdRegistration;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class APSInit implements InitPlugin {

    static final InitPlugin.Factory factory = new InitPlugin.Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new APSInit(deps);
        }
    };

    private final PluginDeps     _deps;
    private final InitPluginConfig _config;

    private APSInit(PluginDeps deps) {
        this._deps = deps;
        // Built from the shared APSPlugin.pluginConfig.
        this._config = new InitPluginConfig.Builder(APSPlugin.pluginConfig).build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    @RunAsync
    public void init(final JsonObject config, InitPlugin.Listener listener) {

        // A missing appId key leaves appId null. Either null or empty ends init with a
        // configuration error.
        String appId = null;
        JsonElement appIdJson = config.get("appId");
        if (appIdJson != null)
            appId = appIdJson.getAsString();

        if ((appId == null) || appId.isEmpty()) {
            listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "ASP appId is empty or null", null);
            return;
        }

        Activity activity = this._deps.contextReference.getActivity();
        if (activity == null) {
            listener.onError(ErrorCodes.ILLEGAL_STATE, "Can't get activity to init APS", null);
            return;
        }

        // SDK registration needs the Activity that was checked above.
        AdRegistration.getInstance(appId, activity);
        if (Mode.isNetworkInTestMode(PluginNetwork.APS)) {
            AdRegistration.enableLogging(true);

            // use reflection api to enable aps test mode
            try {
                // Both targets are static, hence the null receiver. Any reflection failure is only
                // logged, and init still succeeds.
                Field testModeField = AdRegistration.class.getDeclaredField("testMode");
                testModeField.setAccessible(true);
                testModeField.setBoolean(null, true);

                Class<?> dtbLogClass = Class.forName("com.amazon.device.ads.DtbLog");
                Method enableCallerInfoMethod = dtbLogClass.getDeclaredMethod("enableCallerInfo", boolean.class);
                enableCallerInfoMethod.setAccessible(true);
                enableCallerInfoMethod.invoke(null, true);
            } catch (Exception e) {
                ConsoleLog.log(LogLevel.Error, "Can't set test mode is ASP", e);
            }

        }

        // The listener hears success before the price points and line items are parsed, because
        // adService.init is posted rather than run here.
        listener.onInitialized();

        this._deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSPlugin.adService.init(config);
            }
        });
    }
}
