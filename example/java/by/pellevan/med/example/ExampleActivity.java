/*
 * Walks SayMed through one fixed session and records when that session has finished. onCreate
 * builds the config, taking the banner id from the intent extra when it is present. It then
 * registers the listeners and a log plugin, starts SayMed, grants consent, asks for all three ad
 * formats and a bottom banner, and requests the network list. From then on the listeners drive the
 * flow: the first fetched interstitial is shown, the rewarded ad is shown once the interstitial
 * has finished and a rewarded ad has been fetched, and the first shown banner is hidden. isDone
 * folds the resulting flags into one answer that another thread can poll.
 */
package by.pellevan.med.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import by.pellevan.med.BannerListener;
import by.pellevan.med.BannerPosition;
import by.pellevan.med.InterstitialListener;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogPlugin;
import by.pellevan.med.NetworkListCallback;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.RewardedListener;
import by.pellevan.med.SayMed;
import by.pellevan.med.SayMedConfig;

import java.util.List;

/**
 * SayMed used as an app uses it: init, listeners, consent, an interstitial, a rewarded ad and a banner.
 * SayMed calls the listeners on its own thread; the SayMed methods may be called from any thread.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "example-app";
    public static final String BANNER_ID = "banner-main";
    public static final String INTERSTITIAL_ID = "interstitial-main";
    public static final String REWARDED_ID = "rewarded-main";
    /** Intent extra that replaces BANNER_ID (empty: no banner). */
    public static final String EXTRA_BANNER_ID = "bannerId";

    private static final String TAG = "SayMedExample";

    /**
     * Set once in onCreate; when false, isDone does not wait for any banner event.
     */
    private boolean _bannerWanted;
    /**
     * Written from the banner callback and read by isDone from the polling thread, hence volatile;
     * it also makes sure the banner is hidden only on the first shown event.
     */
    private volatile boolean _bannerHidden;
    private volatile boolean _networksListed;
    /**
     * This flag and the three below it are read and written only inside blocks synchronized on the
     * Activity, so they need no volatile.
     */
    private boolean _interstitialShowCalled;
    private boolean _interstitialDone;
    private boolean _rewardedReady;
    private boolean _rewardedShowCalled;
    /**
     * Becomes true when the rewarded show either fails or is dismissed; volatile because isDone
     * reads it from another thread.
     */
    private volatile boolean _rewardedDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An extra that is present always wins over BANNER_ID, even when it is empty or null; for
        // example an extra of "" gives bannerId "" and therefore no banner.
        String bannerId = getIntent().hasExtra(EXTRA_BANNER_ID) ? getIntent().getStringExtra(EXTRA_BANNER_ID) : BANNER_ID;
        _bannerWanted = bannerId != null && !bannerId.isEmpty();

        SayMedConfig config = new SayMedConfig.Builder(APP_ID)
            .withBannerId(bannerId)
            .withInterstitialId(INTERSTITIAL_ID)
            .withRewardedId(REWARDED_ID)
            .build();
        say("config: banner " + config.getBannerId() + ", interstitial " + config.getInterstitialId() + ", rewarded " + config.getRewardedId());

        // The listeners are added before any fetch is requested below, so no fetched callback from
        // those requests can arrive before its listener is registered.
        SayMed.init(config, this);
        SayMed.addBannerListener(_bannerListener);
        SayMed.addInterstitialListener(_interstitialListener);
        SayMed.addRewardedListener(_rewardedListener);
        SayMed.addLogPlugin(new LogPlugin() {
            @Override
            public void logImpression(LineItem lineItem) {
                say("log plugin: impression " + lineItem);
            }
        });
        SayMed.start();
        // Consent is granted before the fetch calls, so every ad request in this run is made after
        // consent was given.
        SayMed.grantGdprConsent();

        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();
        SayMed.fetchBanner();
        // The banner is asked to show right after the fetch, without waiting for a fetched
        // callback; onBannerShown reports when it actually appears.
        SayMed.showBanner(BannerPosition.BottomCenter);

        SayMed.getAdNetworksList(new NetworkListCallback() {
            @Override
            public void onSayMedPluginConfigs(List<PluginConfig> configs) {
                say("ad networks: " + configs.size());
                for (PluginConfig c : configs) {
                    say("  " + c.getPluginNetwork() + " (" + c.getPluginNetwork().getValue() + ") plugin "
                        + c.getCanonicalPluginVersion() + ", sdk " + c.getSdkVersion());
                }
                // Set only after the whole list has been printed, so isDone never reports done
                // while the list output is still incomplete.
                _networksListed = true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The launcher drives this and onPause through its ActivityController, passing each
        // lifecycle change on to SayMed.
        SayMed.onResume();
    }

    @Override
    protected void onPause() {
        SayMed.onPause();
        super.onPause();
    }

    /** True once everything this example set out to do has happened (the launcher waits for it). */
    public boolean isDone() {
        // The interstitial is not checked here, because the rewarded ad is shown only after the
        // interstitial has finished. For example, with an empty banner id this is true as soon as
        // the networks are listed and the rewarded ad is done.
        return _networksListed && _rewardedDone && (!_bannerWanted || _bannerHidden);
    }

    private final BannerListener _bannerListener = new BannerListener() {
        @Override
        public void onBannerShown(LineItem lineItem, int width, int height) {
            say("banner shown " + width + "x" + height + ": " + lineItem);
            // Only the first shown event hides the banner; any later shown events are only logged.
            if (!_bannerHidden) {
                _bannerHidden = true;
                say("hiding the banner");
                SayMed.hideBanner();
            }
        }
    };

    private final InterstitialListener _interstitialListener = new InterstitialListener() {
        @Override
        public void onInterstitialFetched(LineItem lineItem) {
            say("interstitial fetched: " + lineItem);
            // The check and the set happen under one lock, so only the first fetched callback
            // calls showInterstitial and any later ones just log.
            synchronized (ExampleActivity.this) {
                if (_interstitialShowCalled) return;
                _interstitialShowCalled = true;
            }
            say("showing the interstitial");
            SayMed.showInterstitial();
        }

        @Override
        public void onInterstitialShown(LineItem lineItem) {
            say("interstitial shown: " + lineItem);
        }

        @Override
        public void onInterstitialShowFailed(LineItem lineItem, String errorMessage) {
            say("interstitial show failed: " + errorMessage + " (" + lineItem + ")");
            // A failed show counts as finished, just as a dismissal does, so the rewarded ad can
            // still be shown afterwards.
            interstitialDone();
        }

        @Override
        public void onInterstitialDismissed(LineItem lineItem) {
            say("interstitial dismissed: " + lineItem);
            interstitialDone();
        }

        @Override
        public void onInterstitialExpired(LineItem lineItem) {
            say("interstitial expired: " + lineItem);
        }
    };

    private final RewardedListener _rewardedListener = new RewardedListener() {
        @Override
        public void onRewardedFetched(LineItem lineItem) {
            say("rewarded fetched: " + lineItem);
            synchronized (ExampleActivity.this) {
                // The rewarded fetch and the end of the interstitial can come in either order;
                // whichever of the two comes second triggers the show through
                // showRewardedAfterInterstitial.
                _rewardedReady = true;
            }
            showRewardedAfterInterstitial();
        }

        @Override
        public void onRewardedShown(LineItem lineItem) {
            say("rewarded shown: " + lineItem);
        }

        @Override
        public void onRewardedShowFailed(LineItem lineItem, String errorMessage) {
            say("rewarded show failed: " + errorMessage + " (" + lineItem + ")");
            // A failed show also ends the rewarded step, so isDone can still become true.
            _rewardedDone = true;
        }

        @Override
        public void onRewardedGot(LineItem lineItem) {
            // Receiving the reward is only logged and plays no part in isDone.
            say("REWARD granted: " + lineItem);
        }

        @Override
        public void onRewardedDismissed(LineItem lineItem) {
            say("rewarded dismissed: " + lineItem);
            _rewardedDone = true;
        }

        @Override
        public void onRewardedExpired(LineItem lineItem) {
            say("rewarded expired: " + lineItem);
        }
    };

    private void interstitialDone() {
        synchronized (this) {
            _interstitialDone = true;
        }
        showRewardedAfterInterstitial();
    }

    /**
     * Shows the rewarded ad at most once, and only after both preconditions hold. For example, if
     * the interstitial is dismissed before a rewarded ad is fetched, this returns early; the later
     * onRewardedFetched call finds both flags set and shows the ad. showRewarded runs outside the
     * lock.
     */
    private void showRewardedAfterInterstitial() {
        synchronized (this) {
            if (!_interstitialDone || !_rewardedReady || _rewardedShowCalled) return;
            _rewardedShowCalled = true;
        }
        say("showing the rewarded ad");
        SayMed.showRewarded();
    }

    private static void say(String message) {
        Log.i(TAG, message);
    }
}
