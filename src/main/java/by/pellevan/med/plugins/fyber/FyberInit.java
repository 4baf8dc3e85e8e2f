/*
 * Initializes the Inneractive SDK from the network config's appId, then keeps its GDPR consent in
 * step with the host privacy settings through a consent listener that runs immediately and on each
 * later change. Success and both failure paths are reported to the init listener.
 */
package by.pellevan.med.plugins.fyber;

import android.util.Log;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class FyberInit implements InitPlugin {

    static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new FyberInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private FyberInit(PluginDeps deps) {
        _deps = deps;
        _config = new InitPluginConfig.Builder(FyberPlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override @RunAsync
    public void init(JsonObject config, Listener initListener) {
        try {
            JsonElement appIdElement = config.get("appId");
            String appId = appIdElement == null ? null : appIdElement.getAsString();

            // A missing appId element and an empty string are both rejected as a configuration
            // error before the SDK is touched.
            if (appId == null || appId.isEmpty()) {
                initListener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Fyber appId is empty", null);
                return;
            }

            InneractiveAdManager.initialize(_deps.contextReference.getAppContext(), appId);
            if (Mode.isNetworkInTestMode(PluginNetwork.Fyber)) {
                InneractiveAdManager.setLogLevel(Log.VERBOSE);
            }

            // Branch order matters: consent plus permission to collect sets consent true; an
            // explicit Boolean.FALSE for applicability clears stored data, while null falls
            // through; otherwise consent follows canCollectPersonalInfo. For example, no GDPR
            // consent, applicability null and collection allowed gives setGdprConsent(true).
            PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    if (_deps.privacy.hasGdprConsent() && _deps.privacy.canCollectPersonalInfo()) {
                        InneractiveAdManager.setGdprConsent(true);
                    } else if (_deps.privacy.isGdprApplicable() == Boolean.FALSE) {
                        InneractiveAdManager.clearGdprConsentData();
                    } else {
                        InneractiveAdManager.setGdprConsent(_deps.privacy.canCollectPersonalInfo());
                    }
                }
            };
            _deps.privacy.addConsentListener(consentListener);
            // Called once directly so the current consent state reaches the SDK before
            // onInitialized is reported.
            consentListener.onConsentChanged();

            initListener.onInitialized();
        } catch (Exception e) {
            // Any exception during setup, including from the SDK or the listener's first run, is
            // reported as an init error with an empty message.
            initListener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }
}
