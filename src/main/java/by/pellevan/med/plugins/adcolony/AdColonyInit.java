/*
 * Sets up the AdColony SDK from server-supplied JSON parameters and keeps its privacy options in
 * step with consent changes. init checks for an appId and an adcolonyPlacements array and needs a
 * live Activity. It then calls AdColony.configure with options built by getOptions. Each path
 * through init reports to the listener once, by onInitialized or by onError. After a successful
 * configure, every consent change reapplies freshly built options on the main handler.
 */
package by.pellevan.med.plugins.adcolony;

import android.app.Activity;

import by.pellevan.med.SayMed;
import by.pellevan.med.annotation.RunMain;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAppOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

final class AdColonyInit implements InitPlugin {

    static final InitPlugin.Factory factory = new Factory() {
        public InitPlugin create(PluginDeps deps) {
            return new AdColonyInit(deps);
        }
    };

    private final PluginDeps _deps;
    private final InitPluginConfig _config;

    private AdColonyInit(PluginDeps deps_) {
        _deps = deps_;
        // Built from the shared AdColonyPlugin.config, with no builder settings changed.
        _config = new InitPluginConfig.Builder(AdColonyPlugin.config).build();
    }

    @Override
    public InitPluginConfig getConfig() {
        return _config;
    }

    @Override
    @RunMain
    public void init(JsonObject params, final Listener listener) {
        // A missing appId key gives null; a present one is read as a string, so an empty value
        // still reaches the check below.
        String appId = params.get("appId") == null ? null : params.get("appId").getAsString();
        JsonArray adcolonyPlacementsJson = params.getAsJsonArray("adcolonyPlacements");

        if (appId == null || appId.isEmpty()) {
            listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "AdColony no appId", null);
            return;
        }

        if (adcolonyPlacementsJson == null) {
            listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "AdColony no adcolonyPlacements", null);
            return;
        }

        // Each array element is read as a placement id string; for example ["z1","z2"] becomes the
        // two-element array passed to configure.
        ArrayList<String> adcolonyPlacements = new ArrayList<String>();
        for (JsonElement placementId : adcolonyPlacementsJson) {
            adcolonyPlacements.add(placementId.getAsString());
        }

        // configure needs an Activity; a missing one is reported as ILLEGAL_STATE rather than as a
        // configuration error.
        Activity activity = _deps.contextReference.getActivity();
        if (activity == null) {
            listener.onError(ErrorCodes.ILLEGAL_STATE, "AdColony activity == null", null);
            return;
        }

        boolean status = AdColony.configure(activity,
                                            getOptions(),
                                            appId,
                                            adcolonyPlacements.toArray(new String[0]));
        // The consent listener is added only after configure succeeds, so a failed init never
        // pushes app options to the SDK.
        if (status) {
            _deps.privacy.addConsentListener(
                new PluginPrivacy.ConsentListener() {
                    @Override
                    public void onConsentChanged() {
                        // Posted so that setAppOptions runs on the main handler, as init itself
                        // does.
                        _deps.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The options are rebuilt rather than kept, so the current GDPR
                                // state is read at every change.
                                AdColony.setAppOptions(getOptions());
                            }
                        });
                    }
                }
            );
            listener.onInitialized();
        } else {
            listener.onError(ErrorCodes.PLUGIN_INTERNAL_ERROR, "Can't initialize AdColony", null);
        }
    }

    /**
     * Returns a new options object on each call, always tagged with SayMed as the mediation
     * network and its SDK version.
     */
    private AdColonyAppOptions getOptions() {
        AdColonyAppOptions options = new AdColonyAppOptions();
        options.setMediationNetwork("SayMed", SayMed.SDK_CANONICAL_VERSION);

        // Only a result identical to Boolean.TRUE enables the GDPR framework, so null or false
        // leaves it unset; the consent string is "1" when personal info may be collected, else
        // "0".
        if (_deps.privacy.isGdprApplicable() == Boolean.TRUE) {
            String gdprData = (_deps.privacy.canCollectPersonalInfo()) ? "1" : "0";
            options.setPrivacyFrameworkRequired("GDPR", true)
                   .setPrivacyConsentString("GDPR", gdprData);
        }

        return options;
    }
}
