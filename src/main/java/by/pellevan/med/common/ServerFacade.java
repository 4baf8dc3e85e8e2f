/*
 * Talks to a remote server through a MasterServer. It fetches the hello (config) response and
 * waterfalls, caches what comes back and retries failed requests. A hello that succeeds is written
 * into the registry's config and privacy, the init manager is notified, and the facade is marked
 * as connected. A waterfall fetch made before any hello has succeeded first runs the hello retry
 * loop. Each retry loop either runs without limit (NEVER) or stops once the accumulated time
 * passes a budget, and then falls back to the Cache result. Separately, a pending GDPR grant or
 * revoke is saved in a per-class cache and resent until the server returns true.
 */
package by.pellevan.med.common;

import android.os.SystemClock;

import by.pellevan.med.LineItem;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Futures;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.JsonReport;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.network.HelloResponse;
import by.pellevan.med.network.MasterServer;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.network.ServerInterface;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ServerFacade {

    /**
     * Retry spacing is picked by getDelayBetweenRequests from foreground state. getLatency also
     * adds it to the elapsed time while offline.
     */
    private static final long    BACKGROUND_RETRY_INTERVAL      = 5000l;
    private static final long    FOREGROUND_RETRY_INTERVAL      = 1500l;
    /**
     * Wait before resending a consent change after the server returns anything but true, or the
     * call fails.
     */
    private static final long    GDPR_CONSENT_RETRY_MS          = 10000l;
    /**
     * Budget used when cached data already exists, so a slow server falls back to the cache
     * quickly.
     */
    private static final int     DEFAULT_SERVER_TIMEOUT_MILLIS  = 2500;
    /**
     * For unlimited loops, retries happen back to back while connected until 20 s have
     * accumulated, and are spaced out after that.
     */
    private static final int     START_DELAY_REQUESTS_AFTER_MS = 20000;
    /**
     * Sentinel budget meaning retry forever and never return Cache.
     */
    private static final int     NEVER             = -1;

    private static final String keyGdprDeliveryStatus = "gdprDeliveryStatus";

    /**
     * Stays null until grant or revoke is called. Delivered means nothing is left to send.
     */
    private GdprDeliveryStatus _currentStatus;

    private final Registry _registry;
    private final ServerInterface _serverInterface;
    /**
     * Set to true only by a successful hello. It lets waterfall fetches skip the hello step.
     */
    private boolean _connectedToServer = false;
    /**
     * Only controls start logging. It is cleared when a hello succeeds or is given up.
     */
    private boolean _fetchingInitialConfig = false;

    /**
     * Makes checkGdprConsistency log at most once per instance.
     */
    private boolean _gdprConsistencyChecked = false;

    /**
     * Every attempt, retries included, is deferred until connectivity reports a connection.
     */
    private final Runnable _changeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _registry.connectivity.runWhenConnected(_changeGdprConsentOpWhenConnected);
        }
    };

    private final Runnable _changeGdprConsentOpWhenConnected = new Runnable() {
        @Override
        public void run() {
            // Nothing to send when no change is pending or the last one was acknowledged.
            if (_currentStatus == null || _currentStatus == GdprDeliveryStatus.Delivered) return;

            // Snapshot the status so that a grant or revoke made while the request is in flight is
            // not marked Delivered by this older reply.
            final GdprDeliveryStatus sentStatus = _currentStatus;
            _serverInterface.changeGdprConsent(sentStatus == GdprDeliveryStatus.ShouldGrant).then(new Mapping<Boolean, Void>() {
                @Override
                public Result<Void> map(Boolean delivered) {
                    // A null reply counts as failure, just like false, and schedules a retry.
                    if (delivered != Boolean.TRUE) {
                        _registry.handler.postDelayed(_changeGdprConsentOp, GDPR_CONSENT_RETRY_MS);
                    } else if (_currentStatus == sentStatus) {
                        setGdprDeliveryStatus(GdprDeliveryStatus.Delivered);
                    }
                    return result();
                }

                @Override
                public Result<Void> recover(Exception exception) {
                    _registry.handler.postDelayed(_changeGdprConsentOp, GDPR_CONSENT_RETRY_MS);
                    return result();
                }
            });
        }
    };

    public ServerFacade(RequestDataSource requestDataSource,
                        ServerLog serverLog,
                        Registry registry) {
        _registry = registry;
        _serverInterface = new MasterServer(requestDataSource, serverLog, registry);
    }

    /**
     * Replays a change that was saved but never acknowledged, unless Mode asks for consent to be
     * cleared on start. A stored Delivered value, or no value, leaves _currentStatus null.
     */
    public void init() {
        if (!Mode.clearGdprConsentOnStart()) {
            loadGdprDeliveryStatus();
        }
    }

    private void loadGdprDeliveryStatus() {
        String statusStr = _registry.config.getCache().getForClass(getClass()).getString(keyGdprDeliveryStatus);

        // Replaying through grant or revoke rewrites the same stored value and restarts delivery.
        if (GdprDeliveryStatus.ShouldGrant.name().equals(statusStr)) {
            grantGdprConsent();
        } else if (GdprDeliveryStatus.ShouldRevoke.name().equals(statusStr)) {
            revokeGdprConsent();
        }
    }

    /**
     * With cached initial configs there is a single hello attempt, and a failure falls back to the
     * cache with no retry. Without them the loop never gives up.
     */
    public Future<FetchResult> fetchInitialConfigs() {
        _fetchingInitialConfig = true;

        if (_registry.config.hasInitialConfigs()) {
            if (Mode.isStartLogEnabled()) _registry.serverLog.logEvent("fetchInitialConfigs once");
            return _serverInterface.hello().then(new Mapping<HelloResponse, FetchResult>() {
                @Override
                public Result<FetchResult> map(HelloResponse helloResponse) {
                    cacheHelloResponse(helloResponse);
                    return result(FetchResult.Server);
                }

                @Override
                public Result<FetchResult> recover(Exception exception) {
                    giveupHello();
                    return result(FetchResult.Cache);
                }
            });
        } else {
            if (Mode.isStartLogEnabled()) _registry.serverLog.logEvent("fetchInitialConfigs - never give up");
            return fetchServerConfigs(NEVER);
        }
    }

    public Future<FetchResult> fetchServerConfigs() {
        // Example: with cached configs, failures are retried until about 2500 ms have accumulated.
        // Otherwise they are retried forever.
        return fetchServerConfigs(_registry.config.hasInitialConfigs() ? DEFAULT_SERVER_TIMEOUT_MILLIS : NEVER);
    }

    public Future<FetchResult> fetchWaterfalls(SayMedConfig config) {
        List<String> waterfalls = config.getWaterfalls();
        List<WaterfallRequest> waterfallRequests = new ArrayList<>(waterfalls.size());
        for (String waterfall : waterfalls) waterfallRequests.add(WaterfallRequest.initial(waterfall));
        return fetchWaterfalls(waterfallRequests);
    }

    public Future<FetchResult> fetchWaterfalls(final List<WaterfallRequest> waterfalls) {
        // An empty list logs an error and resolves to Cache through the handler, with no request
        // sent.
        if (waterfalls.isEmpty()) {
            _registry.serverLog.logError(ErrorCodes.INVALID_REQUEST, "fetchWaterfalls request got empty list");
            return Futures.result(FetchResult.Cache, _registry.handler);
        }

        // The budget is finite only when every requested waterfall is already cached.
        final int giveupAfterMillis = _registry.config.hasAllWaterfalls(waterfalls) ? DEFAULT_SERVER_TIMEOUT_MILLIS : NEVER;
        if (_connectedToServer) {
            checkGdprConsistency();
            return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, 0);
        } else {
            // Before the first successful hello, the hello loop runs with the same budget. If it
            // falls back to Cache, no waterfalls are requested. Otherwise the waterfall loop's
            // future becomes the outcome.
            return recursiveFetchServerConfigs(giveupAfterMillis, 0).then(new Mapping<FetchResult, FetchResult>() {
                @Override
                public Result<FetchResult> map(FetchResult fetchResult) {
                    if (fetchResult == FetchResult.Cache) return result(FetchResult.Cache);

                    checkGdprConsistency();
                    return result(recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, 0));
                }
            });
        }
    }

    /**
     * Runs just before the first request that goes ahead, and only logs. It never blocks the
     * request.
     */
    private void checkGdprConsistency() {
        if (_gdprConsistencyChecked) return;

        _gdprConsistencyChecked = true;

        // Null means applicability is not yet known.
        Boolean isApplicable = _registry.privacy.isGdprApplicable();

        if (isApplicable == null) {
            _registry.serverLog.logError(ErrorCodes.GDPR_CONSISTENCY_ERROR, "Requesting server while privacy.isGdprApplicable status is unknown");
        } else if (isApplicable) {
            if (_registry.privacy.getCurrentGdprConsent() == UserGdprConsent.Unknown) {
                _registry.serverLog.logError(ErrorCodes.GDPR_CONSISTENCY_ERROR, "Requesting server while Gdpr is Applicable and consent status is Unknown");
            }
        }
    }

    public void sendReports(List<JsonReport> reports) {
        _serverInterface.sendReports(reports);
    }

    public Future<Boolean> helloRtb(JsonObject clientLocalConfigJson) {
        return _serverInterface.helloRtb(clientLocalConfigJson);
    }

    public void notifyRtbWinner(String sessionId, LineItem winnerLineItem) {
        _serverInterface.notifyRtbWinner(sessionId, winnerLineItem);
    }

    public void notifyRtbNoWinner(String sessionId) {
        _serverInterface.notifyRtbNoWinner(sessionId);
    }

    /**
     * Waits on the handler, then runs the continuation, whose future becomes this future's result
     * through tailRec.
     */
    private Future<FetchResult> delay(long delay, final Delayed cont) {
        return Futures.delay(delay, _registry.handler).then(new Mapping<Void, FetchResult>() {
            @Override
            public Result<FetchResult> map(Void nothing) throws Exception {
                return tailRec(cont.run());
            }
        });
    }

    private long getDelayBetweenRequests() {
        return _registry.lifecycle.isInForeground() ? FOREGROUND_RETRY_INTERVAL : BACKGROUND_RETRY_INTERVAL;
    }

    /**
     * Offline always delays. Example: NEVER with 21000 ms passed and a connection gives a delay,
     * while NEVER with 5000 ms passed gives an immediate retry. A finite budget while connected
     * always retries at once.
     */
    private boolean shouldDelayRequest(int giveupAfterMillis, int timePassedMillis) {
        return ((giveupAfterMillis == NEVER) && timePassedMillis > START_DELAY_REQUESTS_AFTER_MS) || !_registry.connectivity.isConnected();
    }

    /**
     * timePassedMillis carries the accumulated latency from earlier attempts, so the budget covers
     * the whole loop.
     */
    private Future<FetchResult> recursiveFetchWaterfalls(final List<WaterfallRequest> waterfalls, final int giveupAfterMillis, final int timePassedMillis) {
        final long startAtMs = SystemClock.uptimeMillis();
        return _serverInterface.getWaterfalls(waterfalls).then(new Mapping<WaterfallResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(WaterfallResponse waterfallResponse) {
                cacheWaterfallResponse(waterfallResponse);
                return result(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception exception) {
                final int latency = getLatency(startAtMs, timePassedMillis);
                // Only a finite budget that has been used up stops the loop. Example: budget 2500,
                // a failure after 800 ms while connected gives latency 800 and a retry. The same
                // failure while offline in the background gives 800+5000=5800, so the result is
                // Cache.
                if (giveupAfterMillis == NEVER) {
                    return tailRec(delayFetchWaterfalls(waterfalls, giveupAfterMillis, latency));
                } else if (latency >= giveupAfterMillis) {
                    return result(FetchResult.Cache);
                } else {
                    return tailRec(delayFetchWaterfalls(waterfalls, giveupAfterMillis, latency));
                }
            }
        });
    }

    private Future<FetchResult> delayFetchWaterfalls(final List<WaterfallRequest> waterfalls, final int giveupAfterMillis, final int timePassedMillis) {
        if (shouldDelayRequest(giveupAfterMillis, timePassedMillis)) {
            return delay(getDelayBetweenRequests(), new Delayed() {
                @Override
                public Future<FetchResult> run() {
                    return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, timePassedMillis);
                }
            });
        } else {
            return recursiveFetchWaterfalls(waterfalls, giveupAfterMillis, timePassedMillis);
        }
    }

    private Future<FetchResult> fetchServerConfigs(final int giveupAfterMillis) {
        return recursiveFetchServerConfigs(giveupAfterMillis, 0);
    }

    /**
     * Same loop shape as recursiveFetchWaterfalls, but for the hello request. On success it caches
     * the response, and when it gives up it also notifies the init manager.
     */
    private Future<FetchResult> recursiveFetchServerConfigs(final int giveupAfterMillis, final int timePassedMillis) {
        final long startAtMs = SystemClock.uptimeMillis();
        return _serverInterface.hello().then(new Mapping<HelloResponse, FetchResult>() {
            @Override
            public Result<FetchResult> map(HelloResponse helloResponse) {
                cacheHelloResponse(helloResponse);
                return result(FetchResult.Server);
            }

            @Override
            public Result<FetchResult> recover(Exception exception) {
                if (Mode.isStartLogEnabled() && _fetchingInitialConfig)
                    _registry.serverLog.logEvent("ServerFacade.recursiveFetchServerConfigs.recover");

                final int latency = getLatency(startAtMs, timePassedMillis);
                if (giveupAfterMillis == NEVER) {
                    return tailRec(delayFetchServerConfigs(giveupAfterMillis, latency));
                } else if (latency >= giveupAfterMillis) {
                    // giveupHello still notifies the init manager, so initialization can go on
                    // using cached data.
                    giveupHello();
                    _registry.serverLog.logEvent("Using cached data");
                    return result(FetchResult.Cache);
                } else {
                    return tailRec(delayFetchServerConfigs(giveupAfterMillis, latency));
                }
            }
        });
    }

    private Future<FetchResult> delayFetchServerConfigs(final int giveupAfterMillis, final int timePassedMillis) {
        if (shouldDelayRequest(giveupAfterMillis, timePassedMillis)) {
            if (Mode.isStartLogEnabled() && _fetchingInitialConfig)
                _registry.serverLog.logEvent(String.format(Locale.ENGLISH, "delayFetchServerConfigs delay: %d, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                        getDelayBetweenRequests(), giveupAfterMillis, timePassedMillis, _registry.connectivity.isConnected(), _registry.lifecycle.isInForeground()));

            return delay(getDelayBetweenRequests(), new Delayed() {
                @Override
                public Future<FetchResult> run() {
                    return recursiveFetchServerConfigs(giveupAfterMillis, timePassedMillis);
                }
            });
        } else {
            if (Mode.isStartLogEnabled() && _fetchingInitialConfig)
                _registry.serverLog.logEvent(String.format(Locale.ENGLISH, "delayFetchServerConfigs no delay, giveupAfterMillis: %d, timePassedMillis: %d, isConnected %s, isInForeground %s",
                        giveupAfterMillis, timePassedMillis, _registry.connectivity.isConnected(), _registry.lifecycle.isInForeground()));

            return recursiveFetchServerConfigs(giveupAfterMillis, timePassedMillis);
        }
    }

    /**
     * Cancels any pending retry or connectivity wait for the old change, saves the new status,
     * then sends it right away.
     */
    public void grantGdprConsent() {
        stopGdprDeliveryRoutine();
        setGdprDeliveryStatus(GdprDeliveryStatus.ShouldGrant);
        _changeGdprConsentOp.run();
    }

    public void revokeGdprConsent() {
        stopGdprDeliveryRoutine();
        setGdprDeliveryStatus(GdprDeliveryStatus.ShouldRevoke);
        _changeGdprConsentOp.run();
    }

    /**
     * Both the delayed retry and the connectivity-deferred send must be removed, or a stale
     * attempt could run next to the new one.
     */
    private void stopGdprDeliveryRoutine() {
        _registry.handler.removeCallbacks(_changeGdprConsentOp);
        _registry.connectivity.forget(_changeGdprConsentOpWhenConnected);
    }

    /**
     * Stored by enum name, which loadGdprDeliveryStatus compares against on the next start.
     */
    private void setGdprDeliveryStatus(GdprDeliveryStatus status) {
        _registry.config.getCache().getForClass(getClass()).edit().putString(keyGdprDeliveryStatus, status.name()).apply();
        _currentStatus = status;
    }

    /**
     * Prior time plus this attempt's duration, plus one retry interval when offline. Example: 1000
     * passed, a 700 ms attempt, offline in the foreground gives 1000+700+1500=3200.
     */
    private int getLatency(final long startAtMs, final int timePassedMillis) {
        return timePassedMillis + (int) (SystemClock.uptimeMillis() - startAtMs) + (_registry.connectivity.isConnected() ? 0 : (int) getDelayBetweenRequests());
    }

    /**
     * Marks the facade connected, pushes the player data, downstream config and networks into
     * config and privacy, then notifies the init manager last so that it sees the updated state.
     */
    private void cacheHelloResponse(HelloResponse helloResponse) {
        if (Mode.isStartLogEnabled() && _fetchingInitialConfig) _registry.serverLog.logEvent("ServerFacade.cacheHelloResponse");
        _fetchingInitialConfig = false;
        _connectedToServer = true;
        _registry.config.setPlayerData(helloResponse.getPlayerResponse(), helloResponse.getPlayerJson());
        _registry.config.setDownStreamConfig(helloResponse.getDownStreamConfig(), helloResponse.getDownStreamConfigJson());
        _registry.config.setInitConfigs(helloResponse.getNetworks());
        _registry.privacy.setPlayerData(helloResponse.getPlayerResponse(), helloResponse.getPlayerJson());
        _registry.initManager.onConfigUpdated();
    }

    private void giveupHello() {
        if (Mode.isStartLogEnabled() && _fetchingInitialConfig) _registry.serverLog.logEvent("ServerFacade.giveupHello");
        _fetchingInitialConfig = false;
        _registry.initManager.onConfigUpdated();
    }

    /**
     * The same response goes to both the config store and the RTB manager.
     */
    private void cacheWaterfallResponse(WaterfallResponse waterfallResponse) {
        _registry.config.setWaterfalls(waterfallResponse);
        _registry.rtbManager.setWaterfalls(waterfallResponse);
    }

    /**
     * Persisted through name(). Delivered is stored but not replayed on load.
     */
    private enum GdprDeliveryStatus {
        Delivered, ShouldGrant, ShouldRevoke;
    }

    /**
     * The result of fetching server configs.
     */
    public enum FetchResult {
        /**
         * Fetching failed, using cache.
         */
        Cache, 
        /**
         * Fetching succeeded, using server.
         */
        Server, 
    }

    /**
     * Supplies the next attempt's future once a delay has elapsed.
     */
    private interface Delayed {
        Future<FetchResult> run();
    }

}
