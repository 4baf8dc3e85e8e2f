/*
 * Checks that a rewarded show started while an interstitial is showing fails with a
 * "rewardedShowFailed:<nil>" event and never shows. The fetched rewarded ad stays available after
 * the interstitial is dismissed.
 */
package by.pellevan.med;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShowWhileShowingTest {
    @Test
    public void rewardedShownWhileAnInterstitialShowsFails() throws Exception {
        AppRun run = new AppRun("interstitial").start(new SayMedConfig.Builder("app-key-1")
                .withInterstitialId("inter").withRewardedId("rewarded"));
        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();
        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        assertTrue(run.untilEvent("rewardedFetched:r-unity"));

        SayMed.showInterstitial();
        // The show runs on the SDK's thread; the ad's own callbacks wait for the main looper, so the interstitial is showing now.
        shadowOf(SayMedManager.getInstance().getRegistry().handler.getLooper()).idle();
        // While the interstitial shows, hasRewarded reports false even though the rewarded ad was
        // fetched.
        assertFalse(SayMed.hasRewarded());

        SayMed.showRewarded();
        assertTrue(run.untilEvent("rewardedShowFailed:<nil>"));
        assertTrue(run.untilEvent("interstitialDismissed:i-unity"));
        assertFalse(run.events.contains("rewardedShown:r-unity"));
        // The failed show did not use up the rewarded ad.
        assertTrue(SayMed.hasRewarded());
    }
}
