package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    /** Statuses of the line item reports (below 500: not custom or waterfall ones) of one line item, in the order sent. */
    private static List<Integer> statuses(AppRun run, String lineItemSid) {
        List<Integer> statuses = new ArrayList<>();
        for (JsonObject report : run.server.reports) {
            if (report.has("lineitemSid") && report.get("lineitemSid").getAsString().equals(lineItemSid)
                    && report.get("status").getAsInt() < 500) {
                statuses.add(report.get("status").getAsInt());
            }
        }
        return statuses;
    }

    private static boolean hasWaterfallReport(AppRun run, String waterfallSid, int status) {
        for (JsonObject report : run.server.reports) {
            if (report.get("status").getAsInt() == status && report.get("waterfallSid").getAsString().equals(waterfallSid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads only the last batch_get. It is false when the waterfall was not asked for or was asked
     * without isFailed.
     */
    private static boolean askedAgainAsFailed(AppRun run, String waterfallSid) {
        JsonObject batch = run.server.lastRequests.get("app/waterfall/batch_get");
        if (batch == null) return false;
        for (JsonElement asked : batch.getAsJsonArray("waterfalls")) {
            JsonObject waterfall = asked.getAsJsonObject();
            if (waterfall.get("sid").getAsString().equals(waterfallSid) && waterfall.has("isFailed")) {
                return waterfall.get("isFailed").getAsBoolean();
            }
        }
        return false;
    }

    @Test
    public void walksPastFailingItemsAndRetriesAWaterfallThatFailsWhole() throws Exception {
        // inter: unknown network, Unity with an empty placement (no fill), then Unity that fills
        // rewarded: only failing items: unknown network, Facebook with an empty placement
        final AppRun run = new AppRun("waterfall");
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter").withRewardedId("rewarded"));
        SayMed.fetchInterstitial();
        SayMed.fetchRewarded();

        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        // Waits for i-unity's 101 so that both lists below are complete before they are compared.
        assertTrue(run.until(() -> statuses(run, "i-unity").contains(101)));
        // The item with no fill ends in 102 and the filling one in 101, and the items before the
        // filler are walked first.
        assertEquals("[100, 102]", statuses(run, "i-empty").toString());
        assertEquals("[100, 101]", statuses(run, "i-unity").toString());
        // 701 is the waterfall-level report for the walk that filled.
        assertTrue(hasWaterfallReport(run, "inter", 701));

        // The failed rewarded walk is reported, asked for again with isFailed, and walked again
        assertTrue(run.until(() -> hasWaterfallReport(run, "rewarded", 702)));
        assertTrue(run.until(() -> askedAgainAsFailed(run, "rewarded")));
        // Each walk adds two statuses for r-empty, so at least four means it was walked a second
        // time.
        assertTrue(run.until(() -> statuses(run, "r-empty").size() >= 4));
        // On the second walk the server has no config for the unknown network either: reported as error -100
        assertTrue(run.until(() -> {
            for (JsonObject report : run.server.reports) {
                if (report.get("status").getAsInt() == 500 && report.has("lineitemSid")
                        && report.get("lineitemSid").getAsString().equals("r-unknown")) {
                    // Only the first status-500 report of r-unknown is judged. If its code is not
                    // -100, a later report with -100 would not make this true.
                    return report.get("customEventCode").getAsInt() == -100;
                }
            }
            return false;
        }));
    }
}
