/*
 * Checks that an interstitial's line item reports stay queued until onPause sends them, and that
 * each impression is passed to the "impression:" event once. Rewarded gets one impression despite
 * having both a show and a reward. untilWithClockStopped runs the main looper without moving its
 * clock, so the periodic flush cannot send the reports early.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /** Runs the main looper without moving the clock, so the periodic 5 s report flush cannot happen. */
    private static boolean untilWithClockStopped(Callable<Boolean> condition) throws Exception {
        // The deadline uses real time, not the looper clock; idle runs only tasks already due, and
        // the short sleep lets other threads move on.
        final long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) return true;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // One last check after the deadline, so a condition that became true during the final
        // sleep still passes.
        return condition.call();
    }

    private static boolean hasReport(AppRun run, String lineItemSid, int status) {
        for (JsonObject report : run.server.reports) {
            // Reports without a lineitemSid are skipped before the sid is read.
            if (report.get("status").getAsInt() == status && report.has("lineitemSid")
                    && report.get("lineitemSid").getAsString().equals(lineItemSid)) {
                return true;
            }
        }
        return false;
    }

    private static int count(AppRun run, String event) {
        int count = 0;
        for (String e : run.events) {
            if (e.equals(event)) count++;
        }
        return count;
    }

    @Test
    public void onPauseSendsQueuedReportsAndLogPluginsGetImpressions() throws Exception {
        final AppRun run = new AppRun("reports");
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter").withRewardedId("rewarded"));
        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();
        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        assertTrue(run.untilEvent("rewardedFetched:r-unity"));

        SayMed.showInterstitial();
        assertTrue(untilWithClockStopped(() -> run.events.contains("interstitialDismissed:i-unity")));
        assertEquals(1, count(run, "impression:i-unity"));
        // Status 200 is still absent after the dismiss, so the report is only queued.
        assertFalse("no periodic flush yet", hasReport(run, "i-unity", 200));
        SayMed.onPause();
        // onPause alone makes both the 200 and 201 reports arrive while the clock stays still.
        assertTrue(untilWithClockStopped(() -> hasReport(run, "i-unity", 200) && hasReport(run, "i-unity", 201)));
        SayMed.onResume();

        // A rewarded impression is logged on the reward, not also on the show start
        SayMed.showRewarded();
        assertTrue(run.untilEvent("rewardedDismissed:r-unity"));
        assertEquals(1, count(run, "impression:r-unity"));
    }
}
