/*
 * Tests how GDPR consent changes reach the server and survive restarts, all with the "gdpr" server
 * data. consentSent reads the consent from the player object of an endpoint's last request, where
 * these tests expect 10 for Granted and 20 for Denied. A restart is forgetSdk plus a new AppRun. A
 * change the server never answered must be sent again after a restart, and a revoke made while a
 * grant is in flight must not be marked delivered by the grant's answer.
 */
package by.pellevan.med;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    @Before
    public void setUp() throws Exception {
        AppRun.forgetSdk();
    }

    @Test
    public void grantAndRevokeReachTheServerAndTheGrantSurvivesARestart() throws Exception {
        AppRun run = new AppRun("gdpr");
        // Before init nothing is known, so applicability is null.
        assertNull(SayMed.isGdprApplicable());
        run.start(new SayMedConfig.Builder("app-key-1"));
        // Applicability arrives from the server, while consent stays Unknown until the app
        // decides.
        assertTrue(run.until(() -> SayMed.isGdprApplicable() == Boolean.TRUE));
        assertEquals(UserGdprConsent.Unknown, SayMed.getCurrentGdprConsent());

        SayMed.revokeGdprConsent();
        assertTrue(run.untilRequests("app/deny_gdpr", 1));
        assertEquals(UserGdprConsent.Denied, SayMed.getCurrentGdprConsent());
        assertEquals(20, consentSent(run, "app/deny_gdpr"));

        SayMed.grantGdprConsent();
        assertTrue(run.untilRequests("app/grant_gdpr", 1));
        assertEquals(UserGdprConsent.Granted, SayMed.getCurrentGdprConsent());
        assertEquals(10, consentSent(run, "app/grant_gdpr"));
        // The grant also carries a positive gdprConsentTs timestamp.
        assertTrue(run.server.lastRequests.get("app/grant_gdpr").getAsJsonObject("player").get("gdprConsentTs").getAsLong() > 0);

        // A new process against a server that knows no consent: the grant comes from the cache.
        run.server.stop();
        AppRun.forgetSdk();
        AppRun again = new AppRun("gdpr");
        again.start(new SayMedConfig.Builder("app-key-1"));
        assertTrue(again.untilRequests("app/hello", 1));
        // The new process's hello already carries the cached grant, 10, even though the server
        // data holds no consent.
        assertEquals(10, consentSent(again, "app/hello"));
        assertEquals(UserGdprConsent.Granted, SayMed.getCurrentGdprConsent());
    }

    @Test
    public void aGrantTheServerMissedIsDeliveredAfterARestart() throws Exception {
        AppRun run = new AppRun("gdpr");
        run.start(new SayMedConfig.Builder("app-key-1"));
        assertTrue(run.until(() -> SayMed.isGdprApplicable() != null));
        // The server is stopped before the grant, so the grant request can't be answered.
        run.server.stop();
        SayMed.grantGdprConsent();
        final AtomicBoolean handled = new AtomicBoolean();
        // Posted after the grant on the SDK thread, so the grant has been handled by the time this
        // callback runs.
        SayMed.getAdNetworksList(configs -> handled.set(true)); // runs on the SDK thread after the grant
        assertTrue(run.until(handled::get));
        assertEquals(UserGdprConsent.Granted, SayMed.getCurrentGdprConsent());
        assertSentAfterARestart("app/grant_gdpr", 10);
    }

    @Test
    public void aRevokeMadeWhileAGrantIsAnsweredIsNotTakenAsDelivered() throws Exception {
        AppRun run = new AppRun("gdpr");
        run.start(new SayMedConfig.Builder("app-key-1"));
        assertTrue(run.until(() -> SayMed.isGdprApplicable() != null));
        final CountDownLatch answered = new CountDownLatch(1);
        SayMed.grantGdprConsent();
        // the SDK thread waits, so the grant's answer comes to it after the revoke is made
        SayMedManager.getInstance().getRegistry().handler.post(() -> {
            try {
                answered.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        SayMed.revokeGdprConsent();
        assertTrue(run.untilRequests("app/grant_gdpr", 1));
        // Half a second of real time lets the grant request reach the server before the server is
        // stopped.
        Thread.sleep(500);
        run.server.stop(); // the revoke doesn't reach the server
        // Releasing the latch lets the SDK thread process the grant's answer after the revoke.
        // Consent must stay Denied, and deny_gdpr with 20 must still be sent after a restart.
        answered.countDown();
        final AtomicBoolean handled = new AtomicBoolean();
        SayMed.getAdNetworksList(configs -> handled.set(true));
        assertTrue(run.until(handled::get));
        assertEquals(UserGdprConsent.Denied, SayMed.getCurrentGdprConsent());
        assertSentAfterARestart("app/deny_gdpr", 20);
    }

    /** A new process of the app: the consent change the server hasn't confirmed is sent again. */
    private static void assertSentAfterARestart(String endpoint, int consent) throws Exception {
        AppRun.forgetSdk();
        AppRun again = new AppRun("gdpr");
        again.start(new SayMedConfig.Builder("app-key-1"));
        assertTrue(again.untilRequests(endpoint, 1));
        assertEquals(consent, consentSent(again, endpoint));
    }

    private static int consentSent(AppRun run, String endpoint) {
        // lastRequests holds the latest body per endpoint; an endpoint that was never called makes
        // this throw and fails the test.
        JsonObject player = run.server.lastRequests.get(endpoint).getAsJsonObject("player");
        return player.get("gdprConsent").getAsInt();
    }
}
