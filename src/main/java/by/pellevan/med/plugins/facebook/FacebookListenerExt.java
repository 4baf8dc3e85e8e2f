/*
 * Adds one expiry callback each to the SDK's extended interstitial and rewarded listeners; the
 * interstitial wrapper calls its callback when its expiration timer fires.
 */
package by.pellevan.med.plugins.facebook;

import com.facebook.ads.InterstitialAdExtendedListener;
import com.facebook.ads.RewardedVideoAdExtendedListener;

final class FacebookListenerExt {
    interface ExtendedFbInterstitialListener extends InterstitialAdExtendedListener {
        void onInterstitialExpired();
    }

    interface ExtendedFbRewardedListener extends RewardedVideoAdExtendedListener {
        void onRewardedExpired();
    }
}
