/*
 * Checks Privacy directly on a Registry built around the application context, with no activity.
 * fromServer feeds it player responses as the server would. The tests cover when a server consent
 * replaces the local one, when personal info may be collected, and that state written through the
 * config's cache is read back by a new Privacy.
 */
package by.pellevan.med.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.Registry;
import by.pellevan.med.network.PlayerResponse;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
    private final SayMedConfig _sdkConfig = new SayMedConfig.Builder("app-key-1").build();
    private Registry _registry;
    private Privacy _privacy;

    @Before
    public void setUp() {
        final Context context = RuntimeEnvironment.getApplication();
        // No activity is ever available here, only the application context.
        _registry = new Registry(new ContextReference() {
            @Override public WeakReference<Activity> getWeakActivity() { return null; }
            @Override public Activity getActivity() { return null; }
            @Override public Context getAppContext() { return context; }
        }, null);
        // The config is initialised with the context before privacy.init runs on it.
        _registry.config.init(context, _sdkConfig);
        _privacy = _registry.privacy;
        _privacy.init(_sdkConfig);
    }

    private void fromServer(boolean isGdprApplicable, UserGdprConsent consent, long consentTs) {
        _privacy.setPlayerData(new PlayerResponse.Builder(isGdprApplicable).withGdprConsent(consent, consentTs).build(), new JsonObject());
    }

    @Test
    public void theServersConsentReplacesTheLocalOneOnlyWhenNewer() {
        final AtomicInteger changes = new AtomicInteger();
        // Counts every consent change the listener is told about.
        _privacy.addConsentListener(changes::incrementAndGet);
        _privacy.grantGdprConsent();
        final long local = _privacy.getCurrentGdprConsentTimestamp();
        assertTrue(local > 0);
        assertEquals(1, changes.get());

        // The server's consent is older than the local grant, so Granted stays; the listener still
        // fires once because GDPR applicability went from unknown to true.
        fromServer(true, UserGdprConsent.Denied, local - 1);
        assertEquals(UserGdprConsent.Granted, _privacy.getCurrentGdprConsent());
        assertEquals(2, changes.get()); // applicability became known
        // The same data again changes nothing, so the listener does not fire.
        fromServer(true, UserGdprConsent.Denied, local - 1);
        assertEquals(2, changes.get());

        // A newer server timestamp replaces both the consent and its timestamp.
        fromServer(true, UserGdprConsent.Denied, local + 1);
        assertEquals(UserGdprConsent.Denied, _privacy.getCurrentGdprConsent());
        assertEquals(local + 1, _privacy.getCurrentGdprConsentTimestamp());
        assertEquals(3, changes.get());
    }

    @Test
    public void personalInfoNeedsAGrantUnlessGdprIsKnownNotToApply() {
        // Collection is allowed with a grant, or with Unknown consent when GDPR is known not to
        // apply; Denied and DoNotTrack block it even then.
        assertFalse(_privacy.canCollectPersonalInfo()); // Unknown, applicability unknown
        fromServer(false, UserGdprConsent.Unknown, 0);
        assertTrue(_privacy.canCollectPersonalInfo());
        fromServer(true, UserGdprConsent.Unknown, 0);
        assertFalse(_privacy.canCollectPersonalInfo());
        fromServer(true, UserGdprConsent.Granted, 10);
        assertTrue(_privacy.canCollectPersonalInfo());
        fromServer(false, UserGdprConsent.Denied, 20);
        assertFalse(_privacy.canCollectPersonalInfo());
        fromServer(false, UserGdprConsent.DoNotTrack, 30);
        assertFalse(_privacy.canCollectPersonalInfo());
    }

    @Test
    public void stateSurvivesANewPrivacyOnTheSameCache() {
        _privacy.grantGdprConsent();
        fromServer(true, UserGdprConsent.Unknown, 0);
        final String idfv = _privacy.getIdfv();
        assertNotNull(idfv);

        // A second Privacy over the same config and server log reads back the consent, its
        // timestamp, applicability and idfv.
        final Privacy again = new Privacy(_registry.config, _registry.serverLog, _registry);
        again.init(_sdkConfig);
        assertEquals(UserGdprConsent.Granted, again.getCurrentGdprConsent());
        assertEquals(_privacy.getCurrentGdprConsentTimestamp(), again.getCurrentGdprConsentTimestamp());
        assertEquals(Boolean.TRUE, again.isGdprApplicable());
        assertEquals(idfv, again.getIdfv());

        // A device id in the SDK config replaces the stored idfv on init.
        again.init(new SayMedConfig.Builder("app-key-1").withDeviceId("device-1").build());
        assertEquals("device-1", again.getIdfv());
    }
}
