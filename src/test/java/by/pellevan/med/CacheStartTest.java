package by.pellevan.med;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CacheStartTest {
    @Test
    public void aStartWithTheServerDownRunsFromTheCache() throws Exception {
        AppRun run = new AppRun("cache");
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        final AtomicBoolean started = new AtomicBoolean();
        SayMed.getAdNetworksList(configs -> started.set(true));
        assertTrue(run.until(started::get)); // configs and the waterfall are cached by now

        // a new process of the app while the server is down
        run.server.stop();
        AppRun.forgetSdk();
        run.events.clear();
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        SayMed.fetchInterstitial();
        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        SayMed.showInterstitial();
        assertTrue(run.untilEvent("interstitialShown:i-unity"));
    }
}
