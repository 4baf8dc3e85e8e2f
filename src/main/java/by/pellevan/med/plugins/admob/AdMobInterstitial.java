/*
 * Loads and shows AdMob full-screen interstitials for one line item. Both fetch and show post
 * runnables to the main handler. A loaded ad goes into a storage shared by all interstitial
 * instances and keyed by line item, and show takes it out again. The instance is the AdMob
 * listener: load results become fetch-listener calls, and open, close and click events become
 * show-listener calls. show needs an earlier successful fetch for the same line item.
 */
package by.pellevan.med.plugins.admob;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.InterstitialPlugin;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;

final class AdMobInterstitial extends AdListener implements InterstitialPlugin
{
    final static Factory factory = new Factory() {
        @Override
        public InterstitialPlugin create(LineItem lineItem, PluginDeps deps)
        {
            return new AdMobInterstitial(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    /**
     * Static and keyed by line item, so an ad loaded by one instance can be shown by another
     * instance with the same line item.
     */
    private static final PluginAdStorage<InterstitialAd> _storage = new PluginAdStorage<>();
    /**
     * Points at the ad being loaded, then at the dequeued ad once show runs.
     */
    private InterstitialAd _interstitial;

    private AdMobInterstitial(LineItem lineItem, PluginDeps deps)
    {
        this._deps = deps;
        this._lineItem = lineItem;
    }

    @Override
    public void fetch(PluginFetchListener listener)
    {
        this._fetchListener = listener;

        this._deps.mainHandler.post(this._fetchOp);
    }

    private final Runnable _fetchOp = new Runnable() {
        @Override
        public void run() {
            // Any exception while building or starting the request is logged and reported as
            // PLUGIN_INTERNAL_ERROR instead of escaping the main-thread runnable.
            try {
                // A cached ad for this line item means the item is ready at once, with no new
                // request.
                if (_storage.hasAd(_lineItem)) {
                    _fetchListener.itemReady();
                    return;
                }

                _interstitial = new InterstitialAd(_deps.contextReference.getAppContext());
                _interstitial.setAdListener(AdMobInterstitial.this);
                _interstitial.setAdUnitId(_lineItem.getPlacementId());

                AdRequest.Builder builder = new AdRequest.Builder();
                AdMobPlugin.setupRequest(builder, _deps);
                AdRequest adRequest = builder.build();

                _interstitial.loadAd(adRequest);
            } catch (Exception e) {
                _deps.log.logException(_lineItem, e, "AdMobInterstitial._fetchOp");

                _fetchListener.itemFailed(ErrorCodes.PLUGIN_INTERNAL_ERROR, e.toString());
            }
        }
    };

    @Override
    public void onAdLoaded()
    {
        // The ad is stored before itemReady so that a following show can dequeue it.
        _storage.swapAd(this._lineItem, this._interstitial);

        this._fetchListener.itemReady();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError)
    {
        // No fill goes to itemNoFill. Other codes become errors through
        // requestErrorToSayErrorCode, so an invalid request becomes PLUGIN_CONFIGURATION_ERROR.
        if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
            this._fetchListener.itemNoFill();
        else
            this._fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(loadAdError.getCode()), "AdMob errorCode " + loadAdError.getCode());
    }

    @Override
    public void onAdOpened()
    {
        this._deps.log.logEvent(this._lineItem, "AdMobInterstitial.onAdOpened");

        // Uses the listener set by show, since _showOp pointed the ad's listener here just before
        // displaying it.
        this._showListener.interstitialShowStarted();
    }

    @Override
    public void onAdClosed()
    {
        this._deps.log.logEvent(this._lineItem, "AdMobInterstitial.onAdClosed");

        this._showListener.interstitialDismissed();
    }

    @Override
    public void onAdClicked()
    {
        this._showListener.interstitialClicked();
    }

    @Override
    public void show(ShowListener listener)
    {
        this._showListener = listener;

        this._deps.mainHandler.post(this._showOp);
    }

    private final Runnable _showOp = new Runnable() {
        @Override
        public void run() {
            _interstitial = _storage.dequeueAd(_lineItem);

            // A missing ad and an ad that isLoaded reports as not ready both fail the show with
            // PLUGIN_CANT_SHOW_AD, naming the line item in the message.
            if (_interstitial == null || !_interstitial.isLoaded()) {
                _showListener.interstitialShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AdMob ad %s is not ready yet", _lineItem.toString()));
                return;
            }

            // Rebinding the listener routes the open, close and click events of an ad loaded by
            // another instance to this instance's show listener.
            _interstitial.setAdListener(AdMobInterstitial.this);
            // The request is signalled before show() so that it comes ahead of the open event.
            _showListener.interstitialShowRequested();
            _interstitial.show();
        }
    };
}
