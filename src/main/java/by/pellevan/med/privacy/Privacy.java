/*
 * Keeps the user's GDPR consent with its timestamp, whether GDPR applies, a device id and the
 * advertising id. The first three are kept in a per-class cache. init loads the cached state,
 * picks the device id, and starts a background read of the advertising id, which refresh repeats
 * on each resume. Consent set by the app is stamped with the current time in seconds, saved,
 * announced to listeners and sent to the server. setPlayerData adopts the server's consent only
 * when its timestamp is newer. The fields are volatile because the background thread and callers
 * on other threads share them.
 */
package by.pellevan.med.privacy;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.CacheInterface;
import by.pellevan.med.config.Config;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.PlayerResponse;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginPrivacy;

import com.google.gson.JsonObject;

import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Privacy implements PluginPrivacy, PluginActLifecycle.Listener {

    /**
     * Loaded by name so the library still works when this class is not on the classpath; in that
     * case advertisingIdClient is null and refresh does nothing.
     */
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static final String keyGdprConsent = "gdprConsent";
    private static final String keyGdprConsentTs = "gdprConsentTs";
    private static final String keyGdprApplicable = "isGdprApplicable";
    private static final String keyIdfv = "idfv";

    @Nullable
    private static final Class<?> advertisingIdClient = findClass(ADVERTISING_ID_CLIENT);

    @Nullable
    private static Class<?> findClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private final Config _config;
    private final Registry _registry;

    private final CopyOnWriteArrayList<ConsentListener> _listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean _refreshing = new AtomicBoolean(false);

    /**
     * Stays Unknown until it is loaded from the cache or set by a grant, a revoke or player data.
     */
    private volatile UserGdprConsent _consent = UserGdprConsent.Unknown;
    /**
     * Seconds since the epoch, with 0 meaning no timestamp; setPlayerData compares it with the
     * server's timestamp.
     */
    private volatile long _consentTs = 0;
    /**
     * null means not known yet; canCollectPersonalInfo treats null the same as true.
     */
    private volatile Boolean _isGdprApplicable = null;
    private volatile String _idfv = null;
    private volatile String _idfa = null;

    public Privacy(Config config, ServerLog serverLog, Registry registry) {
        _config = config;
        _registry = registry;
    }

    // Fetched on each use: Config.init replaces the in-memory cache with a persistent one.
    private CacheInterface getCache() {
        return _config.getCache().getForClass(Privacy.class);
    }

    public void init(SayMedConfig config) {
        final CacheInterface cache = getCache();
        final Long consent = cache.getLong(keyGdprConsent);
        final Long consentTs = cache.getLong(keyGdprConsentTs);
        // Both values must be cached; if only one of them is present, the defaults Unknown and 0
        // stay in place.
        if (consent != null && consentTs != null) {
            _consentTs = consentTs;
            // The consent is stored as its int value in a long and turned back into the enum
            // through valueOf.
            _consent = UserGdprConsent.valueOf(consent.intValue());
        }
        // Stays null when the cache has no value, which keeps applicability unknown.
        _isGdprApplicable = cache.getBoolean(keyGdprApplicable);

        // A device id from the config wins and is not cached. Otherwise the cached id is used, and
        // if there is none a random UUID is made and saved, so the id stays the same across
        // launches.
        String idfv = config.getDeviceId();
        if (idfv == null) {
            idfv = cache.getString(keyIdfv);
            if (idfv == null) {
                idfv = UUID.randomUUID().toString();
                cache.edit().putString(keyIdfv, idfv).apply();
            }
        }
        _idfv = idfv;

        // The read runs in the background, so getIdfa can still return null right after init
        // returns.
        refresh();
    }

    @Nullable
    public String getIdfa() {
        return _idfa;
    }

    public String getIdfv() {
        return _idfv;
    }

    public UserGdprConsent getCurrentGdprConsent() {
        return _consent;
    }

    public long getCurrentGdprConsentTimestamp() {
        return _consentTs;
    }

    public void grantGdprConsent() {
        // The timestamp is in seconds, like the server's, so later player data overrides this
        // choice only if it carries a strictly newer timestamp.
        setConsent(UserGdprConsent.Granted, System.currentTimeMillis() / 1000);
        // Listeners are notified even when the consent was already Granted; the server call comes
        // after the local state has been saved.
        notifyConsentChanged();
        _registry.server.grantGdprConsent();
    }

    public void revokeGdprConsent() {
        setConsent(UserGdprConsent.Denied, System.currentTimeMillis() / 1000);
        notifyConsentChanged();
        _registry.server.revokeGdprConsent();
    }

    public void setPlayerData(PlayerResponse playerResponse, JsonObject playerJson) {
        boolean changed = false;

        final Boolean isGdprApplicable = playerResponse.isGdprApplicable();
        // equals counts a change from null: for example, a cached null and a server value of true
        // saves true and notifies the listeners.
        if (!isGdprApplicable.equals(_isGdprApplicable)) {
            _isGdprApplicable = isGdprApplicable;
            getCache().edit().putBoolean(keyGdprApplicable, isGdprApplicable).apply();
            changed = true;
        }

        // For example, with a local timestamp of 1000 and a server timestamp of 1200, the server's
        // consent is adopted; with 1000 or less, the local one stays. A newer timestamp is stored
        // even when the consent is the same, but it triggers a notification only if the consent
        // differs.
        if (playerResponse.getGdprConsentTs() > _consentTs) {
            changed |= playerResponse.getGdprConsent() != _consent;
            setConsent(playerResponse.getGdprConsent(), playerResponse.getGdprConsentTs());
        }

        // Sends a single notification even when both applicability and consent changed.
        if (changed) {
            notifyConsentChanged();
        }
    }

    private void setConsent(UserGdprConsent consent, long consentTs) {
        _consent = consent;
        _consentTs = consentTs;
        getCache().edit()
                .putLong(keyGdprConsent, consent.getValue())
                .putLong(keyGdprConsentTs, consentTs)
                .apply();
    }

    private void notifyConsentChanged() {
        // The copy-on-write list lets listeners be added or removed while this loop runs; the loop
        // goes over the list as it was when the loop started.
        for (ConsentListener listener : _listeners) {
            listener.onConsentChanged();
        }
    }

    @Override
    public Boolean isGdprApplicable() {
        // A non-null value from Mode overrides whatever the server reported.
        final Boolean forced = Mode.forceGdprApplicable();
        return forced != null ? forced : _isGdprApplicable;
    }

    @Override
    public boolean hasGdprConsent() {
        return _consent == UserGdprConsent.Granted;
    }

    @Override
    public boolean canCollectPersonalInfo() {
        final UserGdprConsent consent = _consent;
        // && binds tighter than ||. Granted always allows collection. Unknown allows it only when
        // GDPR is known not to apply; Unknown with applicability null or true does not. Denied
        // never allows it.
        return consent == UserGdprConsent.Granted
                || consent == UserGdprConsent.Unknown && isGdprApplicable() == Boolean.FALSE;
    }

    @Override
    public void addConsentListener(ConsentListener listener) {
        _listeners.add(listener);
    }

    @Override
    public void removeConsentListener(ConsentListener listener) {
        _listeners.remove(listener);
    }

    // Re-reads the advertising id in the background; never blocks the caller.
    public void refresh() {
        final Context context = _registry.contextReference.getAppContext();
        // compareAndSet keeps at most one reader thread at a time; a call made while a read is
        // running returns without queuing a second read.
        if (context == null || advertisingIdClient == null || !_refreshing.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Calls the static getAdvertisingIdInfo(Context), so the receiver is null, and
                    // then reads getId through reflection; the call can block, which is why it
                    // runs on its own thread.
                    final Object info = advertisingIdClient.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                    if (info != null) {
                        // Only a successful read replaces the id; a failed read keeps the previous
                        // value.
                        _idfa = (String) info.getClass().getMethod("getId").invoke(info);
                    }
                } catch (Exception e) {
                    ConsoleLog.log(LogLevel.Warning, "Failed to read the advertising id", e);
                } finally {
                    // Cleared in finally, so a failed read does not stop later refreshes.
                    _refreshing.set(false);
                }
            }
        }, "SayMedPrivacy").start();
    }

    @Override
    public void onResume(Activity act) {
        // Re-reading on every resume picks up an advertising id that changed while the app was in
        // the background.
        refresh();
    }

    @Override
    public void onPause(Activity act) {
    }
}
