/*
 * Initializes the Audience Network SDK and keeps its advertiser ID collection in step with the
 * user's privacy consent. A consent listener is registered and then run once to apply the current
 * state. Next the SDK is initialized with the app context and the caller is told of success. Any
 * exception along the way is reported as an init error instead.
 */
package by.pellevan.med.plugins.facebook;

import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.google.gson.JsonObject;

final class FacebookInit implements InitPlugin {

    static final Factory factory = new Factory() {
        @Override
        public InitPlugin create(PluginDeps deps) {
            return new FacebookInit(deps);
        }
    };

    private final InitPluginConfig _config;
    private final PluginDeps _deps;

    private FacebookInit(PluginDeps deps) {
        _deps = deps;
        // No server-side configuration is needed before init runs.
        _config = new InitPluginConfig.Builder(FacebookPlugin.pluginConfig)
                .needsConfiguration(false)
                .build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    public void init(JsonObject settings, Listener listener) {
        try {
            final PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                @Override
                public void onConsentChanged() {
                    FacebookSdk.setAdvertiserIDCollectionEnabled(_deps.privacy.canCollectPersonalInfo());
                }
            };
            _deps.privacy.addConsentListener(consentListener);
            // Initialize state
            consentListener.onConsentChanged();

            AudienceNetworkAds.initialize(_deps.contextReference.getAppContext());

            listener.onInitialized();

        } catch (Exception ex) {
            // The message is left empty; the details travel in the exception.
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", ex);
        }
    }
}
