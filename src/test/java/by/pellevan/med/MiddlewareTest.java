/*
 * Listens on SayMed's internal bus for RTB results and waits until the "aps-bid" placement reports
 * a bid and a placement with an empty id reports no fill. It then reads the "mixed" waterfall on
 * SayMed's thread and checks the final order and prices of its items.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.plugins.ClientRtbPlacement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The APS middleware rewrites the waterfalls SayMed walks: bid items priced in CPM order, items without a bid dropped. */
@RunWith(RobolectricTestRunner.class)
public class MiddlewareTest {
    @Test
    public void apsItemWithABidMovesToItsCpmPlaceAndOneWithoutIsRemoved() throws Exception {
        final AppRun run = new AppRun("middleware");
        final List<String> bids = new CopyOnWriteArrayList<>();
        // The listener is added before start so that no RTB result from the first waterfall load
        // is missed.
        AppRun.addBusListener(new WaterfallBus.Listener() {
            @Override
            public void onRtbReady(ClientRtbPlacement placement, int cpm) {
                bids.add("ready:" + placement.getPlacementId());
            }

            @Override
            public void onRtbNoFill(ClientRtbPlacement placement) {
                bids.add("nofill:" + placement.getPlacementId());
            }
        });
        final List<Integer> started = new CopyOnWriteArrayList<>();
        SayMed.getAdNetworksList(configs -> started.add(configs.size()));  // answered once SayMed has its waterfalls
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("mixed"));
        // "nofill:" is a no-fill from a placement whose id is empty.
        assertTrue(run.until(() -> !started.isEmpty() && bids.containsAll(Arrays.asList("ready:aps-bid", "nofill:"))));

        // read the waterfall as the walk does, on SayMed's thread
        final AtomicReference<List<String>> items = new AtomicReference<>();
        // The waterfall is read on SayMed's handler thread, the same thread the walk uses.
        SayMedManager.getInstance().getRegistry().handler.post(() -> {
            WaterfallData waterfall = SayMedManager.getInstance().getRegistry().config.getWaterfallDataForId("mixed");
            List<String> list = new ArrayList<>();
            for (int i = 0; waterfall != null && i < waterfall.size(); i++) {
                list.add(waterfall.getLineItem(i).getId() + ":" + waterfall.getLineItem(i).getCpm());
            }
            items.set(list);
        });
        assertTrue(run.until(() -> items.get() != null));
        // Prices descend 400 > 250 > 200 > 100: i-aps takes its bid of 250 between i-admob and
        // i-unity, and the item without a bid is gone.
        assertEquals(Arrays.asList("i-admob:400", "i-aps:250", "i-unity:200", "i-applovin:100"), items.get());
    }
}
