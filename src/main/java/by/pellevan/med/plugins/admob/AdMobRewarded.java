/*
 * Loads and shows AdMob rewarded ads for one line item. Both fetch and show post runnables to the
 * main handler, and a loaded RewardedAd is kept in a storage shared by every rewarded instance and
 * keyed by line item. Load results go through a load callback to the fetch listener. Display goes
 * through a separate show callback that forwards open, close, reward and show-failure events to
 * the show listener. Loading uses the application context, while showing needs the activity from
 * the deps.
 */
package by.pellevan.med.plugins.admob;

import androidx.annotation.NonNull;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginAdStorage;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginFetchListener;
import by.pellevan.med.plugins.RewardedPlugin;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

final class AdMobRewarded implements RewardedPlugin
{
    final static Factory factory = new Factory() {
        @Override
        public RewardedPlugin create(LineItem lineItem, PluginDeps deps)
        {
            return new AdMobRewarded(lineItem, deps);
        }
    };

    private final PluginDeps _deps;
    private final LineItem _lineItem;
    private PluginFetchListener _fetchListener;
    private ShowListener _showListener;

    /**
     * Static, so an ad loaded by one instance can be shown by another instance with the same line
     * item.
     */
    private static final PluginAdStorage<RewardedAd> _storage = new PluginAdStorage<>();
    private RewardedAd _rewarded;

    private AdMobRewarded(LineItem lineItem, PluginDeps deps)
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
            // An ad already cached for this line item is reported ready without a new request.
            if (_storage.hasAd(_lineItem)) {
                _fetchListener.itemReady();
                return;
            }

            // The placement id is bound when the ad is built, and load results arrive through
            // _loadCallback rather than through this class.
            _rewarded = new RewardedAd(_deps.contextReference.getAppContext(), _lineItem.getPlacementId());

            AdRequest.Builder builder = new AdRequest.Builder();
            AdMobPlugin.setupRequest(builder, _deps);
            AdRequest adRequest = builder.build();

            _rewarded.loadAd(adRequest, _loadCallback);
        }
    };

    private final RewardedAdLoadCallback _loadCallback = new RewardedAdLoadCallback() {
        @Override
        public void onRewardedAdLoaded() {
            // The ad is stored before itemReady so that a following show can dequeue it.
            _storage.swapAd(_lineItem, _rewarded);

            _fetchListener.itemReady();
        }

        @Override
        public void onRewardedAdFailedToLoad(@NonNull LoadAdError loadAdError) {
            // No fill maps to itemNoFill. Other codes go through requestErrorToSayErrorCode, so a
            // network error becomes PLUGIN_NETWORK_ERROR.
            if (loadAdError.getCode() == AdRequest.ERROR_CODE_NO_FILL)
                _fetchListener.itemNoFill();
            else
                _fetchListener.itemFailed(AdMobPlugin.requestErrorToSayErrorCode(loadAdError.getCode()), "AdMob errorCode " + loadAdError.getCode());
        }
    };

    @Override
    public void show(ShowListener listener)
    {
        this._showListener = listener;

        this._deps.mainHandler.post(this.showOp);
    }

    private final Runnable showOp = new Runnable() {
        @Override
        public void run() {
            _rewarded = _storage.dequeueAd(_lineItem);

            // A missing ad and an ad that isLoaded reports as not ready both fail with
            // PLUGIN_CANT_SHOW_AD, naming the line item in the message.
            if (_rewarded == null || !_rewarded.isLoaded()) {
                _showListener.rewardedShowFailed(ErrorCodes.PLUGIN_CANT_SHOW_AD, String.format("AdMob ad %s is not ready yet", _lineItem.toString()));
                return;
            }

            // The request is reported before the SDK call so that it comes ahead of
            // onRewardedAdOpened.
            _showListener.rewardedShowRequested();
            // This needs a current activity from the deps. The callback passed here carries every
            // display event, including the reward.
            _rewarded.show(_deps.contextReference.getActivity(), _showCallback);
        }
    };

    private final RewardedAdCallback _showCallback = new RewardedAdCallback() {
        @Override
        public void onRewardedAdOpened() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdOpened");

            _showListener.rewardedShowStarted();
        }

        @Override
        public void onRewardedAdClosed() {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onRewardedAdClosed");

            _showListener.rewardedDismissed();
        }

        @Override
        public void onUserEarnedReward(@NonNull RewardItem reward) {
            _deps.log.logEvent(_lineItem, "AdMobRewarded.onUserEarnedReward");

            // The reward item's type and amount are not passed on; the listener only learns that a
            // reward was earned.
            _showListener.rewardedGot();
        }

        @Override
        public void onRewardedAdFailedToShow(AdError adError) {
            // The SDK's show code is translated by toSayShowError and also kept in the message, so
            // a code of 3 reports ILLEGAL_STATE.
            _showListener.rewardedShowFailed(toSayShowError(adError.getCode()), "AdMob show errorCode " + adError.getCode());
        }
    };

    // Show error codes 2 and 3 map to -900, everything else to 1
    private static int toSayShowError(int adShowError) {
        if (adShowError == 3 || adShowError == 2)
            return ErrorCodes.ILLEGAL_STATE;
        return ErrorCodes.PLUGIN_SHOW_ERROR;
    }
}
