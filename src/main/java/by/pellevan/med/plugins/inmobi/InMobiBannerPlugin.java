/*
 * Adapts InMobi banners to the mediation banner plugin contract. fetch posts a load to the main
 * handler, and on success the loaded banner is parked in a static storage keyed by line item,
 * replacing and destroying any banner already there, before the fetch listener is told it is
 * ready. show later takes the banner out of that storage, makes this instance its listener and
 * hands it to the container, which reports back through onShown. The storage is shared by all
 * instances, so the fetched banner is not kept on the instance until show dequeues it.
 */
package by.pellevan.med.plugins.inmobi;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.ads.listeners.BannerAdEventListener;

import java.util.Map;

final class InMobiBannerPlugin extends BannerAdEventListener implements BannerPlugin, AdViewContainer.AdViewCallback
{
	static final Factory factory = new Factory()
	{
		@Override
		public BannerPlugin create(LineItem lineItem, PluginDeps deps)
		{
			return new InMobiBannerPlugin(lineItem, deps);
		}
	};

	private final LineItem _lineItem;
	private final PluginDeps _deps;

	private PluginFetchListener _fetchListener;
	private ShowListener _showListener;

	private InMobiBanner _banner;
	/**
	 * Static, so it is shared by every plugin instance; _banner is only filled from it in show.
	 */
	private final static PluginAdStorage<InMobiBanner> _storage = new PluginAdStorage<>();

	private InMobiBannerPlugin(LineItem lineItem, PluginDeps deps)
	{
		_lineItem = lineItem;
		_deps = deps;
	}

	@Override
	public void fetch(PluginFetchListener fetchListener)
	{
		// Stored before posting, so the load callbacks below find the listener that started this
		// fetch.
		_fetchListener = fetchListener;
		_deps.mainHandler.post(_fetchOp);
	}

	private final Runnable _fetchOp = new Runnable()
	{
		@Override
		public void run()
		{
			try
			{
				Activity activity = _deps.contextReference.getActivity();
				if (activity == null)
				{
					// A missing activity is reported as no fill here, whereas the interstitial
					// plugin reports it as a failure.
					_fetchListener.itemNoFill();
				} else {
					InMobiBanner banner = new InMobiBanner(activity, InMobiPlugin.getPlacementId(_lineItem));
					banner.setListener(InMobiBannerPlugin.this);
					// With auto refresh off, the banner loads only when fetch asks for it.
					banner.setEnableAutoRefresh(false);
					banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF);
					banner.setExtras(InMobiPlugin.getRequestExtras());
					// Sized from the same default banner params that show later passes to the
					// container.
					banner.setLayoutParams(new LinearLayout.LayoutParams(
							AdViewContainer.Params.BannerDefault.getRealWidth(activity),
							AdViewContainer.Params.BannerDefault.getRealHeight(activity)));
					banner.load();
				}
			}
			catch (Exception e)
			{
				// Any exception in building or loading, including a non-numeric placement id
				// rejected by getPlacementId, becomes an internal-error failure.
				_fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
			}
		}
	};

	@Override
	public void show(final AdViewContainer container, final ShowListener showListener)
	{
		_showListener = showListener;
		_deps.mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Takes the banner that onAdLoadSucceeded stored for this line item; null means
				// nothing was loaded.
				_banner = _storage.dequeueAd(_lineItem);
				if (_banner == null)
				{
					_showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "InMobi has no loaded banner");
				} else {
					// The stored banner may have been loaded by another instance, so the listener
					// is reset to route clicks to this instance's show listener.
					_banner.setListener(InMobiBannerPlugin.this);
					container.showAd(_banner, AdViewContainer.Params.BannerDefault, InMobiBannerPlugin.this);
				}
			}
		});
	}

	/* InMobi banner callbacks */

	@Override
	public void onAdLoadSucceeded(InMobiBanner banner)
	{
		// Only one loaded banner is kept per line item; one that was never shown is destroyed.
		InMobiBanner oldAd = _storage.swapAd(_lineItem, banner);
		if (oldAd != null)
			oldAd.destroy();
		_fetchListener.itemReady();
	}

	@Override
	public void onAdLoadFailed(InMobiBanner banner, InMobiAdRequestStatus status)
	{
		// No fill is kept apart from errors; other codes are mapped by toSayErrorCode and the
		// message carries both the code and the SDK text.
		if (status.getStatusCode() == InMobiAdRequestStatus.StatusCode.NO_FILL)
		{
			_fetchListener.itemNoFill();
		} else {
			_fetchListener.itemFailed(InMobiPlugin.toSayErrorCode(status),
					String.format("InMobu %s %s", status.getStatusCode().toString(), status.getMessage()));
		}
	}

	@Override
	public void onAdClicked(InMobiBanner banner, Map<Object, Object> map)
	{
		_showListener.bannerClicked();
	}

	/* AdViewCallback */

	@Override
	public void onShown(View view)
	{
		// Reports the size the view actually has once the container has shown it.
		_showListener.bannerShown(view.getWidth(), view.getHeight());
	}

	@Override
	public void destroy()
	{
		// Destroys only the banner taken in show; one still waiting in storage is left alone.
		if (_banner != null)
			_banner.destroy();
	}
}
