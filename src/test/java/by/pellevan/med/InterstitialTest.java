/*
 * Runs SayMed end to end with the "interstitial" data: a fetch must report i-unity ready and make
 * hasInterstitial true. A show must then yield fetched, shown and dismissed, in that order.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    @Test
    public void fetchedInterstitialShowsAndIsDismissed() throws Exception {
        AppRun run = new AppRun("interstitial").start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        SayMed.fetchInterstitial();

        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        assertTrue(SayMed.hasInterstitial());

        SayMed.showInterstitial();
        assertTrue(run.untilEvent("interstitialDismissed:i-unity"));
        // Filtering on the "interstitial" prefix drops impressions and other callbacks, so only
        // interstitial events are compared and any extra or reordered one fails.
        assertEquals(Arrays.asList("interstitialFetched:i-unity", "interstitialShown:i-unity", "interstitialDismissed:i-unity"),
                run.events.stream().filter(e -> e.startsWith("interstitial")).collect(Collectors.toList()));
    }
}
