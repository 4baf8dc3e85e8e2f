/*
 * Initialises the Vungle SDK from the appId in a JSON config, with banner refresh disabled. After
 * a successful init it registers a consent listener, applies the current consent once, and only
 * then reports initialized. Each init error is reported to the listener, and a new attempt with
 * the same config and listener is scheduled 30 seconds later.
 */
package by.pellevan.med.plugins.vungle;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Plugin;
import com.vungle.warren.Vungle;
import com.vungle.warren.VungleApiClient;
import com.vungle.warren.VungleSettings;
import com.vungle.warren.error.VungleException;

final class VungleInit implements InitPlugin {
    /**
     * Delay before a new init attempt after an SDK init error, in milliseconds (30 000).
     */
    private static final long REINIT_INTERVAL = 30 * 1000L;

    static final Factory factory = new Factory() {
        @Override public InitPlugin create(PluginDeps deps) {
            return new VungleInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private VungleInit(PluginDeps deps) {
        _deps = deps;

        // Built from the shared VunglePlugin config and marked as needing the app to be started.
        _config = new InitPluginConfig.Builder(VunglePlugin.pluginConfig)
                .needsAppStarted(true)
                .build();
    }

    @Override public InitPluginConfig getConfig() {
        return _config;
    }

    @Override public void init(final JsonObject config, final Listener listener) {
        try {
            String appId = null;
            // A missing key or an empty appId fails as a configuration error before any SDK call,
            // and no retry is scheduled for it.
            JsonElement elAppId = config.get("appId");
            if (elAppId != null) {
                appId = elAppId.getAsString();
            }

            if (appId == null || appId.isEmpty()) {
                listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Vungle appId is empty", null);
                return;
            }

            Plugin.addWrapperInfo(VungleApiClient.WrapperFramework.vunglehbs, "3.0.0");

            // The settings turn off the SDK's banner refresh.
            VungleSettings vungleSettings = new VungleSettings.Builder()
                    .disableBannerRefresh()
                    .build();

            Vungle.init(appId, _deps.contextReference.getAppContext(), new InitCallback() {
                @Override
                public void onSuccess() {
                    PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
                        @Override public void onConsentChanged() {
                            // Consent is pushed only when GDPR applicability is exactly
                            // Boolean.TRUE; false or null leaves the SDK status alone. OPTED_IN is
                            // sent only when canCollectPersonalInfo is true; any other value sends
                            // OPTED_OUT.
                            if (Boolean.TRUE == _deps.privacy.isGdprApplicable()) {
                                Vungle.updateConsentStatus(
                                        (_deps.privacy.canCollectPersonalInfo() == true
                                                ? Vungle.Consent.OPTED_IN
                                                :Vungle.Consent.OPTED_OUT
                                        ),
                                        "");
                            }

                        }
                    };
                    _deps.privacy.addConsentListener(consentListener);
                    // The listener is called once right away so the current consent reaches the
                    // SDK before onInitialized is reported.
                    consentListener.onConsentChanged();

                    listener.onInitialized();
                }

                @Override
                public void onError(VungleException exception) {
                    // Codes 3, 2 and 16 go out as PLUGIN_KNOWN_INIT_ERROR with the exception text
                    // in the message and no throwable; other codes pass the exception itself under
                    // PLUGIN_INIT_ERROR.
                    if (isKnownVungleError(exception)) {
                        listener.onError(ErrorCodes.PLUGIN_KNOWN_INIT_ERROR, this.getClass().getSimpleName() + ".onError " + exception, null);
                    } else {
                        listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, this.getClass().getSimpleName() + ".onError", exception);
                    }
                    // The retry is scheduled whatever the code was, so while init keeps failing
                    // the listener gets onError about every 30 seconds.
                    _deps.handler.postDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    _deps.log.logEvent(PluginNetwork.Vungle, "Reiniting vungle");
                                    init(config, listener);
                                }
                            },
                            REINIT_INTERVAL
                    );
                }

                @Override
                public void onAutoCacheAdAvailable(String placementId) {
                    //nothing to do
                }
            }, vungleSettings);
        } catch (Exception e) {
            // Covers synchronous failures, such as Gson's getAsString throwing on a non-primitive
            // appId. It reports PLUGIN_INIT_ERROR with the exception and schedules no retry.
            listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", e);
        }
    }

    private static boolean isKnownVungleError(VungleException exception) {
        return (exception.getExceptionCode() == 3)
                || (exception.getExceptionCode() == 2)
                || (exception.getExceptionCode() == 16);
    }
}
