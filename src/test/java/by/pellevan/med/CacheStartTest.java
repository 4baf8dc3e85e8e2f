/*
 * Tests that SayMed can start from its cache. Two tests first run a normal start so configs and
 * the waterfall are stored, then stop the server, forget the SDK as a new process would, and start
 * again. One of them shows an interstitial from the cached waterfall, and the other checks that an
 * offline start still completes. The third test checks that a value put in a Cache before init
 * survives once init makes it persistent. setUp forgets any SDK left by an earlier test.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import by.pellevan.med.config.Cache;
import by.pellevan.med.config.CacheInterface;
import by.pellevan.med.log.ServerLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class CacheStartTest {
    @Before
    public void setUp() throws Exception {
        AppRun.forgetSdk();
    }

    /** A first start against the server, which leaves configs and the waterfall in the cache. */
    private static AppRun startAndCache() throws Exception {
        AppRun run = new AppRun("cache");
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        final AtomicBoolean started = new AtomicBoolean();
        // The callback fires only once SayMed has started.
        SayMed.getAdNetworksList(configs -> started.set(true));
        assertTrue(run.until(started::get)); // configs and the waterfall are cached by now
        return run;
    }

    @Test
    public void aStartWithTheServerDownRunsFromTheCache() throws Exception {
        AppRun run = startAndCache();

        // a new process of the app while the server is down
        run.server.stop();
        AppRun.forgetSdk();
        // Events from the first run are cleared so untilEvent can't match them.
        run.events.clear();
        // forgetSdk cleared the instance, so this start runs a fresh init with the same activity
        // and listeners.
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        SayMed.fetchInterstitial();
        assertTrue(run.untilEvent("interstitialFetched:i-unity"));
        SayMed.showInterstitial();
        assertTrue(run.untilEvent("interstitialShown:i-unity"));
    }

    @Test
    public void anOfflineStartWithTheServerDownGivesUpOnTheServer() throws Exception {
        AppRun run = startAndCache();

        run.server.stop();
        AppRun.forgetSdk();
        // A null active network info makes the device look offline; the test only asserts that the
        // start still finishes.
        shadowOf((ConnectivityManager) run.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        run.start(new SayMedConfig.Builder("app-key-1").withInterstitialId("inter"));
        final AtomicBoolean started = new AtomicBoolean();
        SayMed.getAdNetworksList(configs -> started.set(true));
        assertTrue(run.until(started::get));
    }

    @Test
    public void anIntegerKeptBeforeTheCacheIsPersistentReadsBackAsAnInteger() {
        Cache cache = new Cache("test", new ServerLog(Looper.getMainLooper()));
        // The integer is written before the cache has a Context. After init with the application
        // it must read back as Integer 7.
        cache.getForClass(CacheStartTest.class).edit().putInteger("count", 7).apply();
        cache.init(RuntimeEnvironment.getApplication());
        CacheInterface persistent = cache.getForClass(CacheStartTest.class);
        assertEquals(Integer.valueOf(7), persistent.getInteger("count"));
    }
}
