/*
 * Adapts the Unity Ads SDK's single static listener into per-placement callbacks for the mediation
 * layer. init stores the log and connectivity deps and builds a reusable initialization runnable.
 * It also pushes mediation and consent metadata and hooks connectivity and resume events. After
 * that, load, isReady and show drive the SDK, while a shared placement-state cache holds what the
 * SDK last reported. UnityListener receives every SDK callback, updates the cache and an
 * init-failure flag, then routes events through invoke to the listener registered for that
 * placement, or through invokeAll to all registered listeners. init must run before load, because
 * until then reinit only logs an error.
 */
package by.pellevan.med.plugins.unityads;

import android.app.Activity;
import android.content.Context;

import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginConnectivity;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginLog;
import by.pellevan.med.plugins.PluginPrivacy;
import by.pellevan.med.plugins.PluginReg;

import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UnityPlugin
{
    /**
     * Describes this adapter to the plugin registry; the SDK version string is read from UnityAds
     * when the class is initialized.
     */
    public static final PluginConfig pluginConfig = new PluginConfig(PluginNetwork.UnityAds, 2020041604, UnityAds.getVersion());
    
    /**
     * Set by init; stays null before that, which is why the state callback checks it before asking
     * about connectivity.
     */
    private static volatile PluginConnectivity  _connectivity;
    /**
     * Built by init and rerun by reinit; it captures the activity and game id passed to init, so
     * every reinitialization uses those same values.
     */
    private static          Runnable            _initOp;
    /**
     * Null until init runs; the logging helpers fall back to ConsoleLog while it is null.
     */
    private static volatile PluginLog           _log;
    
    /**
     * Last known state per placement id, written by load, show, the SDK state callback and the
     * resume check; the conditional putIfAbsent/replace calls skip a write if another thread
     * changed the entry first.
     */
    private static final
    ConcurrentHashMap<String, UnityAds.PlacementState>   _stateCache = new ConcurrentHashMap<>();
    
    /**
     * Set by onUnityAdsError for initialization-type errors and cleared whenever
     * UnityAds.isInitialized() is true at load or at a state change.
     */
    private static volatile boolean _isFailedToInitialize = false;
    
    /**
     * Bundles the plugin config with the four ad-format factories for the mediation registry.
     */
    public static PluginReg.Record register() {
        return new PluginReg.Record(pluginConfig, UnityInit.factory, UnityBanner.factory, UnityInterstitial.factory, UnityRewarded.factory);
    }
    
    /**
     * Uses the cached state, not UnityAds.isReady, so a placement counts as ready only after the
     * state callback stored READY and no show has since marked it NOT_AVAILABLE.
     */
    static boolean isReady(String placementId) {
        return !_isFailedToInitialize && UnityAds.isInitialized() && _stateCache.get(placementId) == UnityAds.PlacementState.READY;
    }
    
    /**
     * Returns the first failing condition in the same order isReady checks them, e.g. "null" for a
     * placement never loaded, or the cached state name such as WAITING.
     */
    static String getNotReadyReason(String placementId) {
        if (_isFailedToInitialize) {
            return "_isFailedToInitialize";
        }
        if (!UnityAds.isInitialized()) {
            return "!UnityAds.isInitialized()";
        }
        
        UnityAds.PlacementState state = _stateCache.get(placementId);
        if (state == null) {
            return "null";
        }
        return state.toString();
    }
    
    /**
     * Clears a stale failure flag when the SDK reports itself initialized, and reruns
     * initialization if it failed or has not finished; if the flag is still set after that rerun,
     * the caller gets no-fill at once instead of a load.
     */
    static void load(String placementId) {
        if (UnityAds.isInitialized()) {
            _isFailedToInitialize = false;
        }
        if (_isFailedToInitialize || !UnityAds.isInitialized()) {
            reinit();
        }
        
        if (_isFailedToInitialize) {
            invokeNoFill(placementId);
            return;
        }

        UnityAds.PlacementState state = _stateCache.get(placementId);
        
        // Unknown, waiting, no-fill and not-available placements, or any placement while the SDK
        // is uninitialized, are marked WAITING and loaded; the outcome arrives later through
        // onUnityAdsPlacementStateChanged, and onConnected reloads every WAITING entry.
        if (!UnityAds.isInitialized() || state == null || state == UnityAds.PlacementState.WAITING || state == UnityAds.PlacementState.NO_FILL || state == UnityAds.PlacementState.NOT_AVAILABLE) {
            if (state == null) {
                // putIfAbsent and the conditional replace leave the entry alone if a callback
                // already changed it, but the load request is still sent.
                _stateCache.putIfAbsent(placementId, UnityAds.PlacementState.WAITING);
            } else {
                _stateCache.replace(placementId, state, UnityAds.PlacementState.WAITING);
            }
            UnityAds.load(placementId);
            return;
        }
        
        // Only cached READY and DISABLED states reach this switch normally; READY is answered
        // synchronously, so the caller's listener must already be registered.
        switch (state) {
            case READY:
                invokeReady(placementId);
                break;
            case DISABLED:
                invokeFetchError(placementId, state);
                break;
            default:
                throw new IllegalStateException(String.format("Unknown UnityAds.PlacementState %s", state.toString()));
        }
    }
    
    /**
     * Marking NOT_AVAILABLE before showing makes isReady false for the consumed ad and makes the
     * next load request a fresh one.
     */
    public static void show(Activity activity, String placementId) {
        _stateCache.put(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
        UnityAds.show(activity, placementId);
    }
    
    /**
     * Synchronized on the class together with reinit, so _initOp is never replaced while another
     * thread is running it.
     */
    static synchronized void init(Activity activity, String gameId, PluginDeps deps) {
        final Context appContext = activity.getApplicationContext();
        // Re-sends the GDPR metadata on every consent change; it is also called once directly
        // below so current consent is set before initialize.
        final PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
            @Override
            public void onConsentChanged() {
                initGdprMeta(appContext, deps.privacy);
            }
        };
        
        _log = deps.log;
        _connectivity = deps.connectivity;
        
        _initOp = new Runnable() {
            @Override
            public void run() {
                // The test-mode flag comes from the mediation config; the final true enables
                // per-placement loading, which the UnityAds.load calls in this class rely on.
                UnityAds.initialize(activity, gameId, _unityListener, Mode.isNetworkInTestMode(PluginNetwork.UnityAds), true);
            }
        };
        
        // Metadata is committed before the initialize call so the SDK sees mediation and consent
        // info from its first request.
        initMediationMeta(appContext);
        consentListener.onConsentChanged();
        deps.privacy.addConsentListener(consentListener);
        _initOp.run();
        // On reconnect, re-requests every WAITING placement, including no-fills that were turned
        // into WAITING while offline, then reruns initialization.
        _connectivity.addListener(new PluginConnectivity.Listener() {
            @Override
            public void onConnected() {
                for (Map.Entry<String, UnityAds.PlacementState> entry : _stateCache.entrySet()) {
                    if (entry.getValue() == UnityAds.PlacementState.WAITING) {
                        UnityAds.load(entry.getKey());
                    }
                }
                reinit();
            }

            @Override
            public void onDisconnected() {
                
            }
        });
        deps.lifecycle.addListener(new PluginActLifecycle.Listener() {
            @Override
            public void onResume(Activity activity) {
                // Waits 1000 ms after resume before checking whether the SDK lost initialization
                // and ready ads should expire.
                deps.handler.postDelayed(_onResumeOp, 1000);
            }

            @Override
            public void onPause(Activity activity) {
            }
        });
    }
    
    /**
     * Shares the class lock with init; if init has not run, it only logs ILLEGAL_STATE and the
     * caller goes on without an SDK.
     */
    private static synchronized void reinit() {
        if (_initOp == null) {
            logError(ErrorCodes.ILLEGAL_STATE, "Calling UnityPlugin.reinit when _initOp is null");
        } else {
            _initOp.run();
        }
    }
    
    // If the SDK is no longer initialized after resume, ready placements are treated as expired.
    private static final Runnable _onResumeOp = new Runnable() {
        @Override
        public void run() {
            if (UnityAds.isInitialized()) {
                return;
            }
            // Iterates a snapshot, and the conditional replace means a placement whose state
            // changed meanwhile is neither downgraded nor reported expired.
            for (Map.Entry<String, UnityAds.PlacementState> entry : new HashMap<>(_stateCache).entrySet()) {
                if (entry.getValue() == UnityAds.PlacementState.READY) {
                    logEvent("Unity expired " + entry.getKey());
                    if (_stateCache.replace(entry.getKey(), entry.getValue(), UnityAds.PlacementState.NOT_AVAILABLE)) {
                        invokeExpired(entry.getKey());
                    }
                }
            }
        }
    };
    
    /**
     * Single SDK listener instance, passed to UnityAds.initialize by the init runnable.
     */
    private static class UnityListener implements IUnityAdsExtendedListener
    {
        @Override
        public void onUnityAdsClick(String placementId) {
            consoleLog("onUnityAdsClick " + placementId);
            invoke(placementId, new Invoke() {
                @Override
                public void invoke(UnityPluginListener listener) {
                    listener.onUnityAdsClick();
                }
            });
        }

        @Override
        public void onUnityAdsPlacementStateChanged(final String placementId, UnityAds.PlacementState oldState, UnityAds.PlacementState newState) {
            consoleLog(String.format("onUnityAdsPlacementStateChanged %s %s %s", placementId, oldState.toString(), newState.toString()));
            
            // Repeated reports of the same state are ignored so listeners are not notified twice.
            if (oldState == newState) {
                return;
            }
            
            if (UnityAds.isInitialized()) {
                _isFailedToInitialize = false;
            }
            // While initialization is failed, any state change is reported to that placement as a
            // fetch error rather than being cached.
            if (_isFailedToInitialize) {
                invokeFetchError(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
                return;
            }

            // No fill while offline is kept as waiting so it gets reloaded on reconnect
            if (newState == UnityAds.PlacementState.NO_FILL && _connectivity != null && !_connectivity.isConnected()) {
                newState = UnityAds.PlacementState.WAITING;
            }
            
            // Stores the possibly adjusted state, so an offline no-fill is cached as WAITING and
            // gets reloaded on reconnect.
            _stateCache.put(placementId, newState);
            if (newState == UnityAds.PlacementState.READY) {
                // A READY report is confirmed with UnityAds.isReady; if that disagrees, the
                // placement gets no-fill, and the error is logged only for ids not containing
                // "banner" in any case.
                if (UnityAds.isReady(placementId)) {
                    invokeReady(placementId);
                } else {
                    if (!placementId.toLowerCase(Locale.ENGLISH).contains("banner")) {
                        logError(ErrorCodes.PLUGIN_INTERNAL_ERROR, "Unity " + placementId + " became READY, but UnityAds.isReady returned false");
                    }
                    invokeNoFill(placementId);
                }
            } else if (oldState == UnityAds.PlacementState.READY) {
                invokeExpired(placementId);
            } else if (newState == UnityAds.PlacementState.NO_FILL) {
                invokeNoFill(placementId);
            } else if (newState != UnityAds.PlacementState.WAITING) {
                invokeFetchError(placementId, newState);
            }
        }
        
        @Override
        public void onUnityAdsReady(String placementId) {
            // Only logged; readiness is reported from the placement-state callback instead.
            consoleLog("onUnityAdsReady " + placementId);
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            logEvent("UnityListener.onUnityAdsStart " + placementId);
            invoke(placementId, new Invoke() {
                @Override
                public void invoke(UnityPluginListener listener) {
                    listener.onUnityAdsStart();
                }
            });
        }
        
        @Override
        public void onUnityAdsFinish(final String placementId, final UnityAds.FinishState finishState) {
            logEvent(String.format("UnityListener.onUnityAdsFinish(%s, %s)", placementId, finishState.toString()));
            invoke(placementId, new Invoke() {
                @Override
                public void invoke(UnityPluginListener listener) {
                    listener.onUnityAdsFinish(finishState);
                }
            });
        }
        
        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            // These SDK errors carry no placement id, so every branch notifies all registered
            // listeners through invokeAll. Initialization errors set the failure flag so the next
            // load reinitializes. Errors reported as both fetch and show errors rely on each
            // listener to ignore the phase it is not in.
            switch (unityAdsError) {
                case VIDEO_PLAYER_ERROR:
                case SHOW_ERROR:
                    logEvent(String.format("Unity %s: %s", unityAdsError.toString(), message));
                    invokeShowError(unityAdsError, message);
                    break;
                case AD_BLOCKER_DETECTED:
                case DEVICE_ID_ERROR:
                case INITIALIZE_FAILED:
                case INIT_SANITY_CHECK_FAIL:
                    _isFailedToInitialize = true;
                    logError(ErrorCodes.PLUGIN_INIT_ERROR, String.format("Unity %s: %s", unityAdsError.toString(), message));
                    invokeFetchError(unityAdsError, message);
                    break;
                case INVALID_ARGUMENT:
                    logError(ErrorCodes.PLUGIN_CONFIGURATION_ERROR, String.format("Unity %s: %s", unityAdsError.toString(), message));

                    invokeFetchError(unityAdsError, message);
                    invokeShowError(unityAdsError, message);
                    break;
                case FILE_IO_ERROR:
                case INTERNAL_ERROR:
                    logEvent(String.format("Unity %s: %s", unityAdsError.toString(), message));

                    invokeFetchError(unityAdsError, message);
                    invokeShowError(unityAdsError, message);
                    break;
                case NOT_INITIALIZED:
                    logError(ErrorCodes.ILLEGAL_STATE, String.format("Unity %s: %s", unityAdsError.toString(), message));
                    invokeFetchError(unityAdsError, message);
                    break;
                default:
                    logError(ErrorCodes.UNKNOWN_ENUM_VALUE, String.format("Unity %s: %s", unityAdsError.toString(), message));
                    break;
            }
        }
    }
    
    /**
     * Maps SDK errors to mediation error codes using the same grouping as onUnityAdsError;
     * anything unlisted, such as FILE_IO_ERROR or INTERNAL_ERROR, becomes PLUGIN_INTERNAL_ERROR.
     */
    static int toSayErrorCode(UnityAds.UnityAdsError err) {
        switch (err) {
            case NOT_INITIALIZED:
                return ErrorCodes.ILLEGAL_STATE;
            case INITIALIZE_FAILED:
            case INIT_SANITY_CHECK_FAIL:
            case AD_BLOCKER_DETECTED:
            case DEVICE_ID_ERROR:
                return ErrorCodes.PLUGIN_INIT_ERROR;
            case INVALID_ARGUMENT:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;
            case VIDEO_PLAYER_ERROR:
            case SHOW_ERROR:
                return ErrorCodes.PLUGIN_SHOW_ERROR;
            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }
    
    private static void logError(int errorCode, String message) {
        if (_log != null) {
            _log.logError(PluginNetwork.UnityAds, errorCode, message);
        } else {
            ConsoleLog.log(LogLevel.Error, message);
        }
    }
    private static void logException(Exception e, String message) {
        if (_log != null) {
            _log.logException(PluginNetwork.UnityAds, e, message);
        } else {
            ConsoleLog.log(LogLevel.Error, "", e);
        }
    }
    private static void logEvent(String message) {
        if (_log != null) {
            _log.logEvent(PluginNetwork.UnityAds, message);
        } else {
            ConsoleLog.log(LogLevel.Info, message);
        }
    }
    /**
     * Always writes only to the console, never to the plugin log, even after init.
     */
    private static void consoleLog(String message) {
        ConsoleLog.log(LogLevel.Info, message);
    }
    
    /**
     * One listener per placement id; adding a second listener for the same id replaces the first.
     * All access is synchronized on this map.
     */
    private static final HashMap<String, UnityPluginListener>   _listeners = new HashMap<>();
    
    static void addListener(String placementId, UnityPluginListener listener) {
        synchronized(_listeners) {
            _listeners.put(placementId, listener);
        }
    }
    
    /**
     * Removes only when the same instance is still registered, so an older item cannot unregister
     * a newer one for the same placement.
     */
    static void removeListener(String placementId, UnityPluginListener listener) {
        synchronized(_listeners) {
            if (_listeners.get(placementId) == listener) {
                _listeners.remove(placementId);
            }
        }
    }
    
    private static interface Invoke {
        public void invoke(UnityPluginListener listener);
    }
    
    private static void invokeNoFill(final String placementId) {
        invoke(placementId, new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsNoFill();
            }
        });
    }
    
    /**
     * The state-based overload notifies only the placement's own listener, while the error-based
     * overload below notifies every listener.
     */
    private static void invokeFetchError(final String placementId, final UnityAds.PlacementState state) {
        invoke(placementId, new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsFetchError(String.format("UnityAd %s state is %s", placementId, state.toString()));
            }
        });
    }
    
    private static void invokeFetchError(UnityAds.UnityAdsError unityAdsError, String message) {
        final String errorMessage = String.format("%s: %s", unityAdsError.toString(), message);
        invokeAll(new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsFetchError(errorMessage);
            }
        });
    }
    
    private static void invokeShowError(final UnityAds.UnityAdsError unityAdsError, final String message) {
        invokeAll(new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsShowError(unityAdsError, message);
            }
        });
    }
    
    private static void invokeReady(String placementId) {
        invoke(placementId, new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsReady();
            }
        });
    }
    
    private static void invokeExpired(String placementId) {
        invoke(placementId, new Invoke() {
            @Override
            public void invoke(UnityPluginListener listener) {
                listener.onUnityAdsExpired();
            }
        });
    }
    
    /**
     * The listener is looked up under the lock but called outside it; if the placement has no
     * listener, the event is dropped.
     */
    private static void invoke(String placementId, Invoke op) {
        UnityPluginListener listener;
        synchronized(_listeners) {
            listener = _listeners.get(placementId);
            if (listener == null) {
                return;
            }
        }
        invokeList(Collections.singletonList(listener), op);
    }
    
    private static void invokeAll(Invoke op) {
        // Collected into a set, so an instance registered under several placement ids is called
        // once.
        HashSet<UnityPluginListener> listeners = new HashSet<>();
        synchronized(_listeners) {
            for (Map.Entry<String, UnityPluginListener> entry: _listeners.entrySet()) {
                listeners.add(entry.getValue());
            }
        }
        if (!listeners.isEmpty()) {
            invokeList(listeners, op);
        }
    }
    
    private static final UnityListener   _unityListener = new UnityListener();

    /**
     * An exception from one listener is logged with that listener's class name, and the remaining
     * listeners are still called.
     */
    private static void invokeList(Collection<UnityPluginListener> listeners, Invoke op) {
        for (UnityPluginListener listener: listeners) {
            try {
                op.invoke(listener);
            } catch (Exception e) {
                logException(e, listener.getClass().getSimpleName());
            }
        }
    }

    private static void initGdprMeta(Context context, PluginPrivacy privacy) {
        // Writes gdpr.consent only when GDPR is known to apply (a null answer counts as not
        // applicable) or consent was recorded; otherwise no consent metadata is sent.
        if (privacy.isGdprApplicable() == Boolean.TRUE
                || privacy.hasGdprConsent()) {

            boolean allow = privacy.canCollectPersonalInfo();

            final MetaData metaData = new MetaData(context.getApplicationContext());
            metaData.set("gdpr.consent", allow);
            metaData.commit();
        }
    }
    
    /**
     * Tells the SDK the mediation name, the mediation SDK version and this adapter's version.
     */
    private static void initMediationMeta(Context context) {
        final MediationMetaData metaData = new MediationMetaData(context);
        metaData.setName("SayMed");
        metaData.setVersion(SayMed.SDK_CANONICAL_VERSION);
        metaData.set("adapter_version", pluginConfig.getCanonicalPluginVersion());
        metaData.commit();
    }

    /**
     * One counter shared by shown and missed impressions, incremented before each send; a show, a
     * missed show, then a show send ordinals 1, 2 and 3.
     */
    private static int   _impressionOrdinal = 0;
    static void setOrdinal(Context context) {
        final MediationMetaData metaData = new MediationMetaData(context);
        metaData.setOrdinal(++_impressionOrdinal);
        metaData.commit();
    }
    static void setMissedImpressionOrdinal(Context context) {
        final MediationMetaData metaData = new MediationMetaData(context);
        metaData.setMissedImpressionOrdinal(++_impressionOrdinal);
        metaData.commit();
    }
}
