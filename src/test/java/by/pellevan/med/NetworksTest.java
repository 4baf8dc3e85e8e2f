/*
 * Runs every entry of NETWORKS through a fresh SDK whose server knows only that network, then
 * fetches and shows each ad type the entry has a placement for. serverData builds the server's
 * data, and fillAndShow starts the run and waits on the events AppRun records. A waterfall's sid
 * is the network name plus "-banner", "-interstitial" or "-rewarded". The SDK config gets the same
 * ids, and the events end with them, so serverData and fillAndShow must build them the same way.
 * The second test checks that a failed AppLovin init stays in the Error state after later SDK work
 * has run.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pellevan.med.common.InitManager;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.plugins.ClientRtbPlacement;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/** Each network's plugins, as registered, fill and show each ad type the network offers, through its own init. */
@RunWith(RobolectricTestRunner.class)
public class NetworksTest {

    /** A network: its id, its init config as the server sends it, and a placement id per ad type it offers (null: none). */
    private static final class Network {
        final int id;
        final String name;
        /**
         * Lenient JSON (unquoted keys, single quotes) that serverData parses as an object and adds
         * networkId to, so it must be a JSON object.
         */
        final String config;
        /**
         * This and the next two become each waterfall's placementId; a null drops that ad type
         * from both the server data and the SDK config.
         */
        final String banner;
        final String interstitial;
        final String rewarded;

        Network(int id, String name, String config, String banner, String interstitial, String rewarded) {
            this.id = id;
            this.name = name;
            this.config = config;
            this.banner = banner;
            this.interstitial = interstitial;
            this.rewarded = rewarded;
        }
    }

    /**
     * These two ids get extra handling: Mintegral line items are built as RTB orders in
     * serverData, and APS bids are awaited in fillAndShow.
     */
    private static final int MINTEGRAL = 22;
    private static final int APS = 23;

    /**
     * In the APS entry, the lineItems placement ids repeat its banner and interstitial placements;
     * fillAndShow waits for these ids in the onRtbReady bids, and the adType values 1 and 2 follow
     * the numbering in serverData.
     */
    private static final Network[] NETWORKS = {
        new Network(1, "AdMob", "{}", "ca-app-pub-0/1", "ca-app-pub-0/2", "ca-app-pub-0/3"),
        new Network(2, "AppLovin", "{appId: 'applovin-sdk-key'}", "banner-zone", "inter-zone", "rewarded-zone"),
        new Network(5, "Facebook", "{}", "111_banner", "111_interstitial", "111_rewarded"),
        new Network(6, "UnityAds", "{appId: '1234567'}", "banner", "video", "rewardedVideo"),
        new Network(8, "IronSource", "{appId: 'ironsource-app-key'}", null, "1", "2"),
        new Network(12, "Vungle", "{appId: 'vungle-app-id'}", "BANNER-1", "INTER-1", "REWARDED-1"),
        new Network(13, "SayPromo", "{appId: 'saypromo-app'}", null, "interstitial", "rewarded"),
        new Network(17, "Fyber", "{appId: '112233'}", "200001", "200002", null),
        new Network(21, "InMobi", "{appId: 'inmobi-account'}", "1000000001", "1000000002", null),
        new Network(MINTEGRAL, "Mintegral", "{appId: '118690', appKey: 'mintegral-app-key'}", null, "mtg-unit-iv", "mtg-unit-rv"),
        new Network(APS, "APS", "{appId: 'aps-app-key', pricePoints: [{pricePoints: 'stub_pp1', cpm: 2.5}],"
                + " lineItems: [{placementId: 'aps-banner', sid: 'APS-banner', adType: 1},"
                + " {placementId: 'aps-interstitial', sid: 'APS-interstitial', adType: 2}]}", "aps-banner", "aps-interstitial", null),
        new Network(26, "AdColony", "{appId: 'app-adcolony', adcolonyPlacements: ['vz-banner', 'vz-interstitial', 'vz-rewarded']}",
                "vz-banner", "vz-interstitial", "vz-rewarded"),
    };

    @Test
    public void eachNetworkFillsAndShowsEachAdTypeItOffers() throws Exception {
        // Networks run one after another within a single test, each on its own SDK and server.
        for (Network network : NETWORKS) {
            try {
                fillAndShow(network);
            } catch (RuntimeException e) {
                // Wraps a RuntimeException so the failure names the network; AssertionErrors are
                // not RuntimeExceptions and pass through, but their messages already start with
                // the name.
                throw new AssertionError(network.name + ": " + e, e);
            }
        }
    }

    @Test
    public void aNetworkWhoseSetupFailsIsNotTakenAsInitialized() throws Exception {
        AppRun.forgetSdk();
        // appId is an object instead of a string, so AppLovin setup is expected to fail; banner
        // and rewarded are null, so only the "AppLovin-interstitial" waterfall is served.
        final AppRun run = new AppRun(serverData(new Network(2, "AppLovin", "{appId: {}}", null, "inter-zone", null)));
        run.start(new SayMedConfig.Builder("app-AppLovin"));
        final InitManager initManager = SayMedManager.getInstance().getRegistry().initManager;
        assertTrue(run.until(() -> initManager.getPluginState(PluginNetwork.AppLovin) == InitManager.PluginState.Error));
        final AtomicBoolean handled = new AtomicBoolean();
        SayMed.getAdNetworksList(configs -> handled.set(true)); // runs on the SDK thread after the init's callbacks
        assertTrue(run.until(handled::get));
        // Checked again after the SDK-thread callback, so a later init step that changed the state
        // would fail here.
        assertEquals(InitManager.PluginState.Error, initManager.getPluginState(PluginNetwork.AppLovin));
    }

    /** Runs a fresh SDK against a server that knows only this network and fetches and shows each of its ad types. */
    private static void fillAndShow(final Network network) throws Exception {
        AppRun.forgetSdk();
        final AppRun run = new AppRun(serverData(network));
        // The until condition reads this list while the listener adds to it, and
        // CopyOnWriteArrayList allows that iteration.
        final List<String> bids = new CopyOnWriteArrayList<>();
        AppRun.addBusListener(new WaterfallBus.Listener() {
            @Override
            public void onRtbReady(ClientRtbPlacement placement, int cpm) {
                bids.add(placement.getPlacementId());
            }
        });
        // Ad ids are the network name plus the type, the same sids serverData gives the
        // waterfalls, so each fetch asks for the one-item waterfall built for it.
        SayMedConfig.Builder config = new SayMedConfig.Builder("app-" + network.name);
        if (network.banner != null) config.withBannerId(network.name + "-banner");
        if (network.interstitial != null) config.withInterstitialId(network.name + "-interstitial");
        if (network.rewarded != null) config.withRewardedId(network.name + "-rewarded");
        run.start(config);
        if (network.id == APS) {
            // APS line items stay in the waterfall only once their bid is in
            assertTrue("APS bids", run.until(() -> bids.containsAll(Arrays.asList(network.banner, network.interstitial))));
        }

        if (network.banner != null) {
            SayMed.fetchBanner();
            SayMed.showBanner(BannerPosition.BottomCenter);
            assertTrue(network.name + " banner shown",
                    run.until(() -> run.events.stream().anyMatch(e -> e.matches("bannerShown [1-9]\\d*x[1-9]\\d*:" + network.name + "-banner"))));
        }
        if (network.interstitial != null) {
            final String sid = network.name + "-interstitial";
            SayMed.fetchInterstitial();
            assertTrue(network.name + " interstitial fetched", run.untilEvent("interstitialFetched:" + sid));
            // Checked only after the fetched event, so the ad is expected to be loaded by then.
            assertTrue(network.name + " has interstitial", SayMed.hasInterstitial());
            SayMed.showInterstitial();
            assertTrue(network.name + " interstitial shown", run.untilEvent("interstitialShown:" + sid));
            assertTrue(network.name + " interstitial dismissed", run.untilEvent("interstitialDismissed:" + sid));
        }
        if (network.rewarded != null) {
            final String sid = network.name + "-rewarded";
            SayMed.fetchRewarded();
            assertTrue(network.name + " rewarded fetched", run.untilEvent("rewardedFetched:" + sid));
            assertTrue(network.name + " has rewarded", SayMed.hasRewarded());
            SayMed.showRewarded();
            assertTrue(network.name + " rewarded shown", run.untilEvent("rewardedShown:" + sid));
            assertTrue(network.name + " rewarded got", run.untilEvent("rewardedGot:" + sid));
            assertTrue(network.name + " rewarded dismissed", run.untilEvent("rewardedDismissed:" + sid));
        }
        // Stops this network's server before the loop starts the next run.
        run.server.stop();
    }

    /** The server's data for one network: its init config and a one-item waterfall per ad type it offers. */
    private static JsonObject serverData(Network network) {
        // The network's config becomes the only element of "networks", tagged with its id.
        JsonObject config = new JsonParser().parse(network.config).getAsJsonObject();
        config.addProperty("networkId", network.id);
        JsonArray networks = new JsonArray();
        networks.add(config);

        JsonObject waterfalls = new JsonObject();
        String[] placements = {network.banner, network.interstitial, network.rewarded};
        String[] types = {"banner", "interstitial", "rewarded"};
        // adType is i + 1: banner 1, interstitial 2, rewarded 3. For Fyber, whose rewarded is
        // null, only "Fyber-banner" and "Fyber-interstitial" are built.
        for (int i = 0; i < 3; i++) {
            if (placements[i] == null) continue;
            String sid = network.name + "-" + types[i];
            JsonObject sayMed = new JsonObject();
            sayMed.addProperty("sid", sid);
            sayMed.addProperty("adType", i + 1);
            sayMed.addProperty("networkId", network.id);
            sayMed.addProperty("placementId", placements[i]);
            JsonObject moPub = new JsonObject();
            // Every line item gets the same fixed cpm of 100 with precision "exact".
            moPub.addProperty("cpm", 100);
            moPub.addProperty("precision", "exact");
            JsonObject lineItem = new JsonObject();
            lineItem.add("sayMed", sayMed);
            lineItem.add("moPub", moPub);
            JsonObject waterfall = new JsonObject();
            // For the Mintegral interstitial, this adds customData placementId
            // "mtg-placement-interstitial", adm "mintegral-bid-interstitial" and rtbAuctionId
            // "auction-Mintegral-interstitial".
            if (network.id == MINTEGRAL) {
                // Mintegral serves only RTB line items
                JsonObject customData = new JsonObject();
                customData.addProperty("placementId", "mtg-placement-" + types[i]);
                sayMed.add("customData", customData);
                JsonObject rtbOrder = new JsonObject();
                rtbOrder.addProperty("adm", "mintegral-bid-" + types[i]);
                lineItem.add("rtbOrder", rtbOrder);
                waterfall.addProperty("rtbAuctionId", "auction-" + sid);
            }
            JsonArray lineItems = new JsonArray();
            lineItems.add(lineItem);
            waterfall.add("lineItems", lineItems);
            waterfalls.add(sid, waterfall);
        }

        JsonObject data = new JsonObject();
        // GDPR is marked not applicable for the player.
        data.add("player", new JsonParser().parse("{isGdprApplicable: false}"));
        data.add("networks", networks);
        data.add("waterfalls", waterfalls);
        return data;
    }
}
