/*
 * Checks the RTB exchange with the server. Bidder tokens from the configured networks reach
 * app/rtb/hello, and auction results reach app/rtb/notify as a win with the winner's sid and CPM
 * or as a loss with no winner. A second test shows that a network the server does not configure
 * sends no token.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtbTest {
    @Before
    public void setUp() throws Exception {
        // Each test starts after AppRun.forgetSdk.
        AppRun.forgetSdk();
    }

    /**
     * Returns the first notify whose sid equals the auction id, or null when none has arrived yet.
     */
    private static JsonObject notify(AppRun run, String auctionId) {
        for (JsonObject notify : run.server.rtbNotifies) {
            if (notify.get("sid").getAsString().equals(auctionId)) {
                return notify;
            }
        }
        return null;
    }

    @Test
    public void tokensReachRtbHelloAndAuctionResultsReachRtbNotify() throws Exception {
        // Facebook, IronSource, Vungle and Mintegral configured; "rewarded" is an auction won by Mintegral's bid,
        // "inter" an auction whose only item (an empty Facebook placement) doesn't fill
        final AppRun run = new AppRun("rtb");
        run.start(new SayMedConfig.Builder("app-key-1").withRewardedId("rewarded").withInterstitialId("inter"));
        SayMed.fetchRewarded();
        SayMed.fetchInterstitial();

        final String[] keys = {"facebookBidderToken", "ISBiddingData", "vungleBidToken", "mintegralBuyerId"};
        // All four tokens must be present and non-empty in a single hello body; tokens spread over
        // two bodies do not pass.
        assertTrue(run.until(() -> {
            for (JsonObject tokens : run.server.rtbTokens) {
                boolean all = true;
                for (String key : keys) {
                    all &= tokens.has(key) && !tokens.get(key).getAsString().isEmpty();
                }
                if (all) return true;
            }
            return false;
        }));

        assertTrue(run.untilEvent("rewardedFetched:r-mintegral"));
        assertTrue(run.until(() -> notify(run, "auction-won") != null));
        JsonObject won = notify(run, "auction-won");
        // Status 1 marks a won auction and status 2 a lost one, as the asserts below expect.
        assertEquals(1, won.get("status").getAsInt());
        assertEquals("r-mintegral", won.get("winLineItemSid").getAsString());
        assertEquals(1500, won.get("winCPM").getAsInt());

        assertTrue(run.until(() -> notify(run, "auction-lost") != null));
        JsonObject lost = notify(run, "auction-lost");
        // The lost auction's only item did not fill, so no winner is named.
        assertEquals(2, lost.get("status").getAsInt());
        assertFalse(lost.has("winLineItemSid"));
    }

    @Test
    public void aNetworkTheServerDoesNotConfigureSendsNoToken() throws Exception {
        // Facebook's token comes before the start, but the server doesn't configure Facebook
        JsonObject data = AppRun.data("rtb");
        JsonArray networks = new JsonArray();
        for (JsonElement network : data.getAsJsonArray("networks")) {
            // Keeps every network except id 5, Facebook.
            if (network.getAsJsonObject().get("networkId").getAsInt() != 5) networks.add(network);
        }
        data.add("networks", networks);
        final AppRun run = new AppRun(data);
        run.start(new SayMedConfig.Builder("app-key-1"));

        // The Mintegral token shows that a hello was sent; only then is the absence of a Facebook
        // token checked.
        assertTrue(run.until(() -> run.server.rtbTokens.stream().anyMatch(tokens -> tokens.has("mintegralBuyerId"))));
        assertFalse(run.server.rtbTokens.stream().anyMatch(tokens -> tokens.has("facebookBidderToken")));
    }
}
