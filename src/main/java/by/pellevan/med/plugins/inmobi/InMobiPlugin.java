/*
 * Holds the InMobi plugin config and the registration record that ties together the init, banner
 * and interstitial factories, plus helpers shared by those plugins.
 */
package by.pellevan.med.plugins.inmobi;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.plugins.RewardedPlugin;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

public final class InMobiPlugin
{
	public static PluginConfig pluginConfig = new PluginConfig(PluginNetwork.InMobi, 2020050501, InMobiSdk.getVersion());

	public static PluginReg.Record register()
	{
		// Registers init, banner and interstitial support; rewarded ads are not supported.
		return new PluginReg.Record(pluginConfig, InMobiInit.factory, InMobiBannerPlugin.factory, InMobiInterstitialPlugin.factory, RewardedPlugin.NONE);
	}

	static int toSayErrorCode(InMobiAdRequestStatus status)
	{
		// For example, REQUEST_TIMED_OUT maps to a network error. Codes not listed, NO_FILL among
		// them, fall to internal error, but both load-failure handlers deal with NO_FILL before
		// calling here.
		switch (status.getStatusCode())
		{
			case NETWORK_UNREACHABLE:
			case REQUEST_TIMED_OUT:
				return ErrorCodes.PLUGIN_NETWORK_ERROR;
			case AD_ACTIVE:
			case REQUEST_PENDING:
				return ErrorCodes.ILLEGAL_STATE;
			case CALLED_FROM_WRONG_THREAD:
				return ErrorCodes.PLUGIN_IMPLEMENTATION_ERROR;
			default:
				return ErrorCodes.PLUGIN_INTERNAL_ERROR;
		}
	}

	static long getPlacementId(LineItem lineItem)
	{
		// The placement id must be a decimal number that fits in a long, or Long.parseLong throws
		// NumberFormatException.
		return Long.parseLong(lineItem.getPlacementId());
	}

	static Map<String, String> getRequestExtras()
	{
		// A new map is built on each call and attached to every banner and interstitial request,
		// carrying a "tp" tag and this SDK's version.
		Map<String, String> m = new HashMap<>();
		m.put("tp", "c_saymed");
		m.put("tp-ver", SayMed.SDK_CANONICAL_VERSION);
		return m;
	}
}
