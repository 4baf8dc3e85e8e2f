/*
 * Wraps InMobi interstitials for the mediation interstitial contract. fetch creates and loads an
 * interstitial on the main handler and keeps it in a field, unlike the banner plugin's shared
 * storage. show checks that it is loaded and ready before showing it. The SDK's load callbacks go
 * to the fetch listener, and its click and display callbacks go to the show listener, with display
 * events logged against the line item first.
 */
package by.pellevan.med.plugins.inmobi;

import android.app.Activity;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;

import java.util.Map;

class InMobiInterstitialPlugin extends InterstitialAdEventListener implements InterstitialPlugin
{
	static final Factory factory = new Factory()
	{
		@Override
		public InterstitialPlugin create(LineItem lineItem, PluginDeps deps)
		{
			return new InMobiInterstitialPlugin(lineItem, deps);
		}
	};

	private final LineItem _lineItem;
	private final PluginDeps _deps;

	private PluginFetchListener _fetchListener;
	private ShowListener _showListener;

	/**
	 * Replaced by each fetch; show uses whichever one was created last.
	 */
	private InMobiInterstitial _interstitial;

	private InMobiInterstitialPlugin(LineItem lineItem, PluginDeps deps)
	{
		_lineItem = lineItem;
		_deps = deps;
	}

	@Override
	public void fetch(PluginFetchListener fetchListener)
	{
		_fetchListener = fetchListener;
		_deps.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				Activity activity = _deps.contextReference.getActivity();
				if (activity == null)
				{
					// A missing activity counts as an illegal state here, whereas the banner
					// plugin reports no fill.
					_fetchListener.itemFailed(ErrorCodes.ILLEGAL_STATE, "Activity is null");
				}
				else
				{
					// Passing this instance as the event listener routes all SDK callbacks below
					// to this plugin.
					_interstitial = new InMobiInterstitial(activity, InMobiPlugin.getPlacementId(_lineItem), InMobiInterstitialPlugin.this);
					_interstitial.setExtras(InMobiPlugin.getRequestExtras());
					_interstitial.load();
				}
			}
		});
	}

	@Override
	public void show(ShowListener showListener)
	{
		_showListener = showListener;
		_deps.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// The request is announced before show(), so the listener sees it before any
				// displayed or display-failed callback.
				if (_interstitial != null && _interstitial.isReady())
				{
					_showListener.interstitialShowRequested();
					_interstitial.show();
				} else {
					// The message separates the case where fetch never created an interstitial
					// ("null") from one that is not yet loaded ("not ready").
					_showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("InMobiInterstitial is %s",
							(_interstitial == null) ? "null" : "not ready"));
				}
			}
		});
	}

	/* InMobi interstitial callbacks */

	@Override
	public void onAdLoadSucceeded(InMobiInterstitial interstitial)
	{
		_fetchListener.itemReady();
	}

	@Override
	public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status)
	{
		if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL)
		{
			_fetchListener.itemNoFill();
		} else {
			// Same mapping as the banner plugin: no fill is reported apart, and other codes go
			// through toSayErrorCode.
			_fetchListener.itemFailed(InMobiPlugin.toSayErrorCode(status),
					String.format("InMobu %s %s", status.getStatusCode().toString(), status.getMessage()));
		}
	}

	@Override
	public void onAdClicked(InMobiInterstitial interstitial, Map<Object, Object> param)
	{
		_showListener.interstitialClicked();
	}

	@Override
	public void onAdDisplayed(InMobiInterstitial interstitial)
	{
		_deps.log.logEvent(_lineItem, "InMobiInterstitialPlugin.onAdDisplayed");
		_showListener.interstitialShowStarted();
	}

	@Override
	public void onAdDisplayFailed(InMobiInterstitial interstitial)
	{
		_deps.log.logEvent(_lineItem, "InMobiInterstitialPlugin.onAdDisplayFailed");
		// A failure after show was started is reported as a show error, unlike the can't-show code
		// used when nothing was ready.
		_showListener.interstitialShowFailed(ErrorCodes.PLUGIN_SHOW_ERROR, "Inmobi interstitial failed");
	}

	@Override
	public void onAdDismissed(InMobiInterstitial interstitial)
	{
		_deps.log.logEvent(_lineItem, "InMobiInterstitialPlugin.onAdDismissed");
		_showListener.interstitialDismissed();
	}
}
