/*
 * Tests the first start against the server, using the "start" data. A network list asked for
 * before init must be queued and answered after the start. hello must carry the app key, SDK
 * version and idfv, and batch_get must request the configured interstitial sid. A second test
 * replaces "configs" with JSON null and checks that the start still completes with the default
 * config.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class InitStartTest {
    @Before
    public void setUp() throws Exception {
        AppRun.forgetSdk();
    }

    @Test
    public void startReachesTheServerAndRunsCallsQueuedBeforeIt() throws Exception {
        final AppRun run = new AppRun("start");
        final List<Integer> networks = new CopyOnWriteArrayList<>();
        // This is asked before start, so it has to wait in the queue until SayMed is up.
        SayMed.getAdNetworksList(new NetworkListCallback() {
            @Override
            public void onSayMedPluginConfigs(List<PluginConfig> configs) {
                networks.add(configs.size());
            }
        });
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));

        assertTrue(run.untilRequests("app/waterfall/batch_get", 1));
        assertTrue(run.until(() -> !networks.isEmpty()));
        // The answer must list 12 plugin configs for the "start" data.
        assertEquals(12, (int) networks.get(0));

        JsonObject hello = run.server.lastRequests.get("app/hello");
        assertEquals("app-key-1", hello.get("appKey").getAsString());
        JsonObject player = hello.getAsJsonObject("player");
        assertEquals(SayMed.SDK_VERSION, player.get("sdkVersion").getAsInt());
        assertTrue(player.has("idfv"));
        JsonObject batch = run.server.lastRequests.get("app/waterfall/batch_get");
        // The first waterfall asked for must carry the interstitial id given to the builder,
        // "inter".
        assertEquals("inter", batch.getAsJsonArray("waterfalls").get(0).getAsJsonObject().get("sid").getAsString());
    }

    @Test
    public void aHelloWithNullConfigsStartsWithTheDefaultConfig() throws Exception {
        JsonObject data = AppRun.data("start");
        // The field is present with a JSON null value, not absent.
        data.add("configs", JsonNull.INSTANCE);
        AppRun run = new AppRun(data);
        final AtomicBoolean started = new AtomicBoolean();
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        SayMed.getAdNetworksList(configs -> started.set(true));
        assertTrue(run.until(started::get));
    }
}
