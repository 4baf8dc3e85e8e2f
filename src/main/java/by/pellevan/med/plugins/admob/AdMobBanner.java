/*
 * Loads and shows AdMob banner views for one mediation line item. Both fetch and show post their
 * work to the main handler. A loaded AdView is parked in a storage shared by every banner instance
 * and keyed by line item, so one instance can fetch and another can show. The instance is the
 * AdMob listener for load results and clicks, and the container callback that reports the shown
 * size. Call fetch before show, because show only dequeues what a finished load stored.
 */
package by.pellevan.med.plugins.admob;

import android.view.View;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.view.AdViewContainer;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

final class AdMobBanner extends AdListener implements BannerPlugin, AdViewContainer.AdViewCallback
{
    final static Factory factory = new Factory() {
        @Override
        public BannerPlugin create(LineItem lineItem, PluginDeps deps)
        {
            return new AdMobBanner(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private PluginFetchListener _fetchListener;
    private BannerPlugin.ShowListener _showListener;

    /**
     * Static, so a cached banner outlives the instance that loaded it. Each new load swaps in its
     * view and destroys the one it replaces.
     */
    private static final PluginAdStorage<AdView> _storage = new PluginAdStorage<>();
    /**
     * Holds the view being loaded during fetch, then the view dequeued in show. destroy acts on
     * whichever was set last.
     */
    private AdView _adView;

    private AdMobBanner(LineItem lineItem, PluginDeps deps)
    {
        this._deps = deps;
        this._lineItem = lineItem;
    }

    @Override
    public void fetch(PluginFetchListener listener)
    {
        this._fetchListener = listener;

        this._deps.mainHandler.post(this.fetchOp);
    }

    private final Runnable fetchOp = new Runnable() {
        @Override
        public void run() {
            // A banner already cached for this line item counts as ready. No second request is
            // made, and _adView is left as it was.
            if (_storage.hasAd(_lineItem)) {
                _fetchListener.itemReady();
                return;
            }

            _adView = new AdView(_deps.contextReference.getAppContext());
            // This instance receives onAdLoaded, onAdFailedToLoad and onAdClicked for this
            // request.
            _adView.setAdListener(AdMobBanner.this);
            _adView.setAdUnitId(_lineItem.getPlacementId());
            _adView.setAdSize(AdSize.BANNER);

            AdRequest.Builder builder = new AdRequest.Builder();
            AdMobPlugin.setupRequest(builder, _deps);
            AdRequest adRequest = builder.build();

            _adView.loadAd(adRequest);
        }
    };

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
        // No fill is reported on its own. Any other code is mapped through
        // requestErrorToSayErrorCode, so a network error becomes PLUGIN_NETWORK_ERROR, and the raw
        // code goes into the message.
        if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
            this._fetchListener.itemNoFill();
        else
            this._fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(loadAdError.getCode()), "AdMob errorCode " + loadAdError.getCode());
    }

    @Override
    public void onAdLoaded()
    {
        // The view is stored before itemReady so that show can already find it. The view it
        // displaced is destroyed.
        AdView old = _storage.swapAd(this._lineItem, this._adView);

        if (old != null)
            old.destroy();

        this._fetchListener.itemReady();
    }

    @Override
    public void onAdClicked()
    {
        this._showListener.bannerClicked();
    }

    @Override
    public void show(AdViewContainer container, ShowListener listener)
    {
        this._showListener = listener;

        this._deps.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _adView = _storage.dequeueAd(_lineItem);

                if (_adView == null) {
                    _showListener.bannerShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, "AdMob has no ready banner");
                } else {
                    // The dequeued view may have been loaded by another instance, so its listener
                    // is pointed here for clicks to reach this show listener.
                    _adView.setAdListener(AdMobBanner.this);
                    container.showAd(_adView, AdViewContainer.Params.BannerDefault, AdMobBanner.this);
                }
            }
        });
    }

    @Override
    public void onShown(View adView)
    {
        // The size is read from the view the container passes back once it is on screen.
        this._showListener.bannerShown(adView.getWidth(), adView.getHeight());
    }

    @Override
    public void destroy()
    {
        if (this._adView != null)
            this._adView.destroy();
    }
}
