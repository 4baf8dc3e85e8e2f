/*
 * Initializes the InMobi SDK from the "appId" option with a GDPR consent object built from the
 * shared privacy state, and reports the result to the listener. After starting init it registers a
 * consent listener that rebuilds the same object and sends it to the SDK on each consent change.
 */
package by.pellevan.med.plugins.inmobi;

import androidx.annotation.Nullable;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.annotation.RunAsync;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InitPlugin;
import by.pellevan.med.plugins.InitPluginConfig;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.inmobi.sdk.InMobiSdk;
import com.inmobi.sdk.SdkInitializationListener;

import org.json.JSONObject;

final class InMobiInit implements InitPlugin
{
	static final Factory factory = new Factory()
	{
		@Override
		public InitPlugin create(PluginDeps pluginDeps)
		{
			return new InMobiInit(pluginDeps);
		}
	};

	private final PluginDeps _deps;
	private final InitPluginConfig _config;

	private InMobiInit(PluginDeps pluginDeps)
	{
		_deps = pluginDeps;
		// Built from the shared InMobi plugin config, marked as needing the app started before
		// init.
		_config = new InitPluginConfig.Builder(InMobiPlugin.pluginConfig)
				.needsAppStarted(true)
				.build();
	}

	@Override
	public InitPluginConfig getConfig()
	{
		return _config;
	}

	@Override
	@RunAsync
	public void init(JsonObject options, final Listener listener)
	{
		JsonElement element = options.get("appId");
		// A missing key gives null, and an empty id is rejected the same way.
		String appId = (element == null) ? null : element.getAsString();
		if (appId == null || appId.isEmpty())
		{
			listener.onError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "App key is null", null);
		}
		else
		{
			if (Mode.isNetworkInTestMode(PluginNetwork.InMobi))
			{
				// Verbose SDK logging is turned on only when this network is in test mode.
				InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
			}
			InMobiSdk.init(_deps.contextReference.getAppContext(), appId, getConsentObject(), new SdkInitializationListener()
			{
				@Override
				public void onInitializationComplete(@Nullable Error error)
				{
					// A null error from the SDK means initialization succeeded.
					if (error == null)
					{
						listener.onInitialized();
					} else {
						listener.onError(ErrorCodes.PLUGIN_INIT_ERROR, "", error);
					}
				}
			});
			PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener()
			{
				@Override
				public void onConsentChanged()
				{
					InMobiSdk.updateGDPRConsent(getConsentObject());
				}
			};
			// Added on each init call that has a valid appId, so each such call registers one more
			// listener.
			_deps.privacy.addConsentListener(consentListener);
		}
	}

	/**
	 * On any exception the error is logged and null is returned, and that null is what init or the
	 * consent update receives.
	 */
	private JSONObject getConsentObject()
	{
		try
		{
			JSONObject consentObject = new JSONObject();
			consentObject.put("gdpr_consent_available", _deps.privacy.hasGdprConsent());
			consentObject.put("gdpr", getGdprApplicableValue());
			consentObject.put("gdpr_consent", "");
			return consentObject;
		}
		catch (Exception e)
		{
			_deps.log.logException(PluginNetwork.InMobi, e, "InMobiInit.getConsentObject");
		}
		return null;
	}

	private String getGdprApplicableValue()
	{
		Boolean applicable = _deps.privacy.isGdprApplicable();
		// Three states: null gives "-1", true gives "1" and false gives "0".
		return (applicable == null) ? "-1" : (applicable) ? "1" : "0";
	}
}
