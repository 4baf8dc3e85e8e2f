package by.pellevan.med;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class InterstitialStopTest {
    @Test
    public void stopInterstitialFetchingEndsAFetchInProgress() throws Exception {
        AppRun run = new AppRun("interstitial").start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        // the network list comes once SayMed has started; before that a fetch would wait while the stop runs at once
        final AtomicBoolean started = new AtomicBoolean();
        SayMed.getAdNetworksList((List<PluginConfig> configs) -> started.set(true));
        assertTrue(run.until(started::get));

        SayMed.fetchInterstitial();
        // The stop follows the fetch with nothing driven in between, so the fetch ends before it
        // can fill.
        SayMed.stopInterstitialFetching();
        settle();

        assertFalse(run.events.toString(), run.events.contains("interstitialFetched:i-unity"));
        assertFalse(SayMed.hasInterstitial());
    }

    /** Runs the SDK's thread and the main looper in turns for 3 s of the clock, long enough for a fetch to fill. */
    private static void settle() {
        // 60 turns of 50 ms give the 3 s. The SDK looper is idled each turn, so its posts run
        // between main-thread steps.
        Looper sdk = SayMedManager.getInstance().getRegistry().handler.getLooper();
        for (int i = 0; i < 60; i++) {
            shadowOf(sdk).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
