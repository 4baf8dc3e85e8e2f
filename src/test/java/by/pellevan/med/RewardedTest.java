/*
 * Fetches and shows one rewarded ad, then checks that the events starting with "rewarded" are
 * exactly fetched, shown, got and dismissed, in that order with none repeated.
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
public class RewardedTest {
    @Test
    public void fetchedRewardedShowsRewardsAndIsDismissed() throws Exception {
        AppRun run = new AppRun("rewarded").start(new SayMedConfig.Builder("app-key-1").withRewardedId("rewarded"));
        SayMed.fetchRewarded();

        assertTrue(run.untilEvent("rewardedFetched:r-unity"));
        assertTrue(SayMed.hasRewarded());

        SayMed.showRewarded();
        assertTrue(run.untilEvent("rewardedDismissed:r-unity"));
        // Other events, such as impressions, are filtered out, so only the rewarded lifecycle is
        // compared.
        assertEquals(Arrays.asList("rewardedFetched:r-unity", "rewardedShown:r-unity", "rewardedGot:r-unity", "rewardedDismissed:r-unity"),
                run.events.stream().filter(e -> e.startsWith("rewarded")).collect(Collectors.toList()));
    }
}
