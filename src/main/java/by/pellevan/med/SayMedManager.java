/*
 * Singleton front end of the mediation SDK that routes every public call through a state machine
 * running from None through config fetching, Configured and waterfall fetching to Started. Calls
 * that need a later state are stored by delayTo under that target state, and become runs them once
 * the state is reached, so callers may fetch or start before setup finishes. init wires config,
 * context and placement lifecycles into the Registry components and starts the server fetches;
 * their async results drive each later transition. One WaterfallBus feeds waterfall events to the
 * reporters, the log extension and the server log, while the current handler in _stateHandler
 * decides whether a call acts now, waits, or is rejected with a log.
 */
package by.pellevan.med;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.BannerLifecycle;
import by.pellevan.med.common.ContextReference;
import by.pellevan.med.common.InterstitialLifecycle;
import by.pellevan.med.common.PlacementLifecycle;
import by.pellevan.med.common.Registry;
import by.pellevan.med.common.RewardedLifecycle;
import by.pellevan.med.common.ServerFacade;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ClientRtbReporter;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.JsonReporter;
import by.pellevan.med.log.LineItemReporter;
import by.pellevan.med.log.LogExtension;
import by.pellevan.med.log.Session;
import by.pellevan.med.log.WaterfallReporter;
import by.pellevan.med.mediation.BannerWaterfall;
import by.pellevan.med.mediation.InterstitialWaterfall;
import by.pellevan.med.mediation.RewardedWaterfall;
import by.pellevan.med.mediation.WaterfallBus;
import by.pellevan.med.network.ConnectionType;
import by.pellevan.med.network.PlayerRequest;
import by.pellevan.med.network.RequestDataSource;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginReg;
import by.pellevan.med.privacy.Device;
import by.pellevan.med.privacy.Privacy;
import by.pellevan.med.view.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

final class SayMedManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * manager to other threads.
     */
    private static volatile SayMedManager _instance;

    /**
     * Lazily creates the single manager. The second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    static SayMedManager getInstance() {
        if (null == _instance) {
            synchronized (SayMedManager.class) {
                if (null == _instance) {
                    _instance = new SayMedManager();
                }
            }
        }
        return _instance;
    }

    /**
     * Held weakly so the manager does not keep the activity passed to init alive; readers get null
     * once it is collected.
     */
    private volatile WeakReference<Activity> _activity;

    /**
     * Application context taken from the activity in NoneState.init; null until then.
     */
    private volatile Context _appContext;

    /**
     * Context source handed to the Registry. Each method reads the volatile fields on every call,
     * so components see the activity from the latest init. getActivity returns null both before
     * init and after the activity has been collected.
     */
    private final ContextReference _contextReference = new ContextReference() {
        @Nullable
        @Override
        public Activity getActivity() {
            return null == _activity ? null : _activity.get();
        }

        @Override
        public Context getAppContext() {
            return _appContext;
        }

        @Override
        public WeakReference<Activity> getWeakActivity() {
            return _activity;
        }
    };

    /**
     * Set once in NoneState.init and null before that, which is why getAppKey and getAppVersion
     * check it first.
     */
    private SayMedConfig _sdkConfig;

    /**
     * Supplies the app key and player description that server requests carry; the player is
     * rebuilt on each call from current privacy, device, locale and screen data.
     */
    private final RequestDataSource _clientData = new RequestDataSource() {
        @Override
        public String getAppKey() {
            return (null == _sdkConfig) ? null : _sdkConfig.getAppId();
        }

        @Override
        public PlayerRequest getPlayer() {
            final Privacy privacy = _registry.privacy;
            final Activity activity = _contextReference.getActivity();
            final Context appContext = _contextReference.getAppContext();

            // The locale tag joins language and country with an underscore, e.g. en and US give
            // en_US, and a locale with no country gives en_.
            final Locale currentLocale = Locale.getDefault();
            // Screen stays null when no live activity is held, because metrics are read from the
            // activity.
            PlayerRequest.Screen screen = null;
            if (null != activity) {
                final DisplayMetrics metrics = Screen.getMetrics(activity);
                screen = new PlayerRequest.Screen(metrics.widthPixels, metrics.heightPixels, metrics.xdpi, metrics.ydpi);
            }

            // Falls back to 0 if the package lookup fails; the failure goes to the server log
            // instead of being thrown.
            int appVersionCode = 0;
            try {
                appVersionCode = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                _registry.serverLog.logException(e, "RequestDataSource.getPlayer");
            }

            return new PlayerRequest(
                    privacy.getIdfa(),
                    privacy.getIdfv(),
                    privacy.getCurrentGdprConsent(),
                    privacy.getCurrentGdprConsentTimestamp(),
                    getAppVersion(appContext),
                    appVersionCode,
                    Device.getOsVersion(),
                    Device.getDeviceModel(),
                    Session.getSessionId(),
                    currentLocale.getLanguage()+"_"+currentLocale.getCountry(),
                    screen,
                    ConnectionType.getCurrentConnection(appContext),
                    Device.getType(appContext));
        }
    };

    /**
     * Prebuilt operations for delayTo. Each one re-dispatches to whatever handler is current when
     * it runs, so the call is handled by the target state and not by the state that deferred it.
     */
    private final Runnable _startOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.start();
        }
    };
    private final Runnable _fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchBanner();
        }
    };
    private final Runnable _fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchInterstitial();
        }
    };
    private final Runnable _fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.fetchRewarded();
        }
    };
    private final Runnable _grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.grantGdprConsent();
        }
    };
    private final Runnable _revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            _stateHandler.revokeGdprConsent();
        }
    };

    /**
     * Declaration order matters: become accepts only a move to the next constant by ordinal, plus
     * the skip from FetchingConfigOrCache to Configured.
     */
    private enum State {
        None,
        FetchingConfigOrCache,
        FetchingConfig,
        Configured,
        FetchingWaterfall,
        Started
    }

    /**
     * Per-state behaviour behind each public call; become runs exit on the old handler and enter
     * on the new one around every switch.
     */
    private interface StateHandler {
        State getState();
        void init(SayMedConfig config, Activity activity);
        void start();
        void enter();
        void exit();

        void fetchBanner();
        void fetchInterstitial();
        boolean canShowInterstitial();

        void showInterstitial();

        void fetchRewarded();

        boolean canShowRewarded();

        void showRewarded();

        void grantGdprConsent();

        void revokeGdprConsent();

        void getAdNetworksList(NetworkListCallback callback);
    }

    /**
     * Default for the states before Started: start waits for Configured, fetches and the network
     * list wait for Started, show calls fail at once, and consent changes apply directly.
     */
    private abstract class NotStartedState implements StateHandler {
        @Override public void init(SayMedConfig config, Activity activity) {
            // Only NoneState accepts init; in any later state a repeated init just warns on the
            // console.
            consoleLogInvalidState("init", getState());
        }
        @Override public void start() {
            delayTo(State.Configured, _startOp);
        }

        @Override
        public void fetchBanner() {
            delayTo(State.Started, _fetchBannerOp);
        }

        @Override
        public boolean canShowInterstitial() {
            return false;
        }

        @Override
        public void fetchInterstitial() {
            delayTo(State.Started, _fetchInterstitialOp);
        }

        @Override
        public void showInterstitial() {
            // A show cannot be deferred, so the placement's listeners get a show-failed event
            // naming the state, e.g. "Failed to show interstitial in FetchingConfig state".
            logInvalidState("showInterstitial", getState());
            _interstitialLifecycle.fireShowFailed(String.format("Failed to show interstitial in %s state", getState().toString()));
        }

        @Override
        public boolean canShowRewarded() {
            return false;
        }

        @Override
        public void fetchRewarded() {
            delayTo(State.Started, _fetchRewardedOp);
        }

        @Override
        public void showRewarded() {
            logInvalidState("showRewarded", getState());
            _rewardedLifecycle.fireShowFailed(String.format("Failed to show rewarded in %s state", getState().toString()));
        }

        @Override
        public void grantGdprConsent() {
            _registry.privacy.grantGdprConsent();
        }

        @Override
        public void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }

        @Override
        public void getAdNetworksList(final NetworkListCallback callback) {
            // The callback is captured and replayed on the handler current at that time, which in
            // Started answers from the plugin registry.
            delayTo(State.Started, new Runnable() {
                @Override
                public void run() {
                    _stateHandler.getAdNetworksList(callback);
                }
            });
        }
    }

    /**
     * Initial handler, and the only one whose init does any work.
     */
    private class NoneState extends NotStartedState {
        @Override public State getState() { return State.None; }

        /**
         * Stores the config and application context, installs only the placements whose ids are
         * non-null, initialises the registry components and leaves None. A placement with a null
         * id is never installed on the bus.
         */
        @Override
        public void init(SayMedConfig config, Activity activity) {
            _sdkConfig = config;
            _appContext = activity.getApplicationContext();

            if (null != _sdkConfig.getInterstitialId()) {
                _interstitialLifecycle.install(_sdkConfig.getInterstitialId(), _waterfallBus);
            }
            if (null != _sdkConfig.getRewardedId()) {
                _rewardedLifecycle.install(_sdkConfig.getRewardedId(), _waterfallBus);
            }
            if (null != _sdkConfig.getBannerId()) {
                _bannerLifecycle.install(_sdkConfig.getBannerId(), _waterfallBus);
            }

            _registry.waterfallMiddleware.init(_waterfallBus);
            _registry.connectivity.init(_appContext);
            _registry.config.init(_appContext, config);
            _registry.privacy.init(config);
            _registry.server.init();
            _registry.initManager.init();
            _registry.rtbManager.init(_waterfallBus);
            _registry.serverLog.init();
            _jsonReporter.init();

            // Flushes buffered JSON reports and the server log on each activity pause; resume
            // needs no action.
            _registry.lifecycle.addListener(new PluginActLifecycle.Listener() {
                @Override
                public void onResume(Activity activity) {
                }

                @Override
                public void onPause(Activity activity) {
                    _jsonReporter.flush();
                    _registry.serverLog.flush();
                }
            });

            // Entering FetchingConfigOrCache starts the initial config fetch. become also replays
            // operations delayed to that state, such as consent changes made before init.
            become(new FetchingConfigOrCacheState());
        }

        /**
         * In None the privacy component has not yet been given its config, so consent changes wait
         * until init moves the manager to FetchingConfigOrCache.
         */
        @Override
        public void grantGdprConsent() {
            delayTo(State.FetchingConfigOrCache, _grantGdprConsentOp);
        }

        @Override
        public void revokeGdprConsent() {
            delayTo(State.FetchingConfigOrCache, _revokeGdprConsentOp);
        }

        @Override
        public void getAdNetworksList(final NetworkListCallback callback) {
            delayTo(State.Started, new Runnable() {
                @Override
                public void run() {
                    _stateHandler.getAdNetworksList(callback);
                }
            });
        }

        @Override public void enter() { }
        @Override public void exit() { }
    }

    private class FetchingConfigOrCacheState extends NotStartedState {
        @Override
        public State getState() {
            return State.FetchingConfigOrCache;
        }

        @Override
        public void enter() {
            _registry.server.fetchInitialConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public Result<Void> map(ServerFacade.FetchResult mapArgument) {
                            // A Cache result leads to FetchingConfig for a server fetch. Any other
                            // result goes straight to Configured, the one move that become allows
                            // to skip a state.
                            if (ServerFacade.FetchResult.Cache == mapArgument) {
                                become(new FetchingConfigState());
                            } else {
                                become(new ConfiguredState());
                            }
                            return result();
                        }
                    });
        }

        @Override public void exit() { }
    }

    private class FetchingConfigState extends NotStartedState {
        @Override
        public State getState() {
            return State.FetchingConfig;
        }

        @Override
        public void enter() {
            // Moves to Configured whatever FetchResult arrives, so this step never stops the
            // progression.
            _registry.server.fetchServerConfigs()
                    .then(new Mapping<ServerFacade.FetchResult, Void>() {
                        @Override
                        public Result<Void> map(ServerFacade.FetchResult mapArgument) {
                            become(new ConfiguredState());
                            return result();
                        }
                    });
        }

        @Override public void exit() { }
    }

    /**
     * Base for states where start has already taken effect, so a repeated start only warns.
     */
    private abstract class AfterConfiguredState extends NotStartedState {
        @Override public void start() { consoleLogInvalidState("start", getState()); }
    }

    /**
     * Extends NotStartedState, not AfterConfiguredState, because this is the state where start
     * acts by moving to FetchingWaterfall. A start made earlier was delayed to Configured and is
     * replayed here by become.
     */
    private class ConfiguredState extends NotStartedState {
        @Override public State getState() { return State.Configured; }

        @Override public void start() { become(new FetchingWaterfall()); }

        @Override public void enter() { }
        @Override public void exit() { }
    }

    private class FetchingWaterfall extends AfterConfiguredState {
        @Override public State getState() { return State.FetchingWaterfall; }

        /**
         * Waterfalls are requested only after the RTB hello completes. Started is entered whatever
         * the fetch result, which releases every operation delayed to Started.
         */
        @Override public void enter() {
            _registry.rtbManager.runAfterRtbHello(new Runnable() {
                @Override
                public void run() {
                    _registry.server.fetchWaterfalls(_sdkConfig)
                            .then(new Mapping<ServerFacade.FetchResult, Void>() {
                                @Override
                                public Result<Void> map(ServerFacade.FetchResult mapArgument) {
                                    become(new StartedState());
                                    return result();
                                }
                            });
                }
            });
        }
        @Override public void exit() { }
    }

    /**
     * Final state: calls act directly on the placement lifecycles, and since it does not extend
     * NotStartedState nothing is delayed any more.
     */
    private class StartedState implements StateHandler {
        @Override public State getState() { return State.Started; }

        @Override public void init(SayMedConfig config, Activity activity) {
            consoleLogInvalidState("init", getState());
        }
        @Override public void start() { consoleLogInvalidState("start", getState()); }

        @Override
        public void fetchBanner() {
            _bannerLifecycle.fetch();
        }

        /**
         * False while any fullscreen ad is showing, even one of the other type, so an interstitial
         * and a rewarded ad never overlap.
         */
        @Override
        public boolean canShowInterstitial() {
            if (isShowingAd()) return false;

            return _interstitialLifecycle.canShowAd();
        }

        @Override
        public void fetchInterstitial() {
            _interstitialLifecycle.fetch();
        }

        @Override
        public void showInterstitial() {
            // Returns early with a logged caller error when a fullscreen ad is already showing.
            if (checkAlreadyShowing(_interstitialLifecycle)) return;

            _interstitialLifecycle.show();
        }

        public boolean canShowRewarded() {
            if (isShowingAd()) return false;

            return _rewardedLifecycle.canShowAd();
        }

        @Override
        public void fetchRewarded() {
            _rewardedLifecycle.fetch();
        }

        public void showRewarded() {
            if (checkAlreadyShowing(_rewardedLifecycle)) return;

            _rewardedLifecycle.show();
        }

        @Override
        public void grantGdprConsent() {
            _registry.privacy.grantGdprConsent();
        }

        @Override
        public void revokeGdprConsent() {
            _registry.privacy.revokeGdprConsent();
        }

        @Override
        public void getAdNetworksList(final NetworkListCallback callback) {
            // Answers at once here, unlike the earlier states, which defer until Started.
            callback.onSayMedPluginConfigs(PluginReg.getAdNetworksList());
        }

        @Override public void enter() { }
        @Override public void exit() { }
    }

    /**
     * Warning for the developer console only, unlike logInvalidState, which reports to the server
     * log.
     */
    private static void consoleLogInvalidState(String method, State state) {
        ConsoleLog.log(LogLevel.Warning, String.format("Can't call method '%s' in %s state", method, state.toString()));
    }

    private void logInvalidState(String method, State state) {
        _registry.serverLog.logError(ErrorCodes.ILLEGAL_STATE, String.format("Can't call method '%s' in %s state", method, state.toString()));
    }

    /**
     * Returns true when any fullscreen placement is showing, after logging a CALLER_ERROR with
     * that placement's ms since its last show. A show-failed event fires on the requested
     * placement only when a different one is showing: showRewarded during an interstitial fails
     * the rewarded show, while a repeated showInterstitial is only logged.
     */
    private boolean checkAlreadyShowing(PlacementLifecycle placement) {
        for (PlacementLifecycle placementToCheck : getFullscreenPlacements()) {
            if (placementToCheck.isShowing()) {
                final String message = String.format(
                        Locale.ENGLISH,
                        "Client tries to show `%s` while showing of `%s` is in progress. Last show was called %d ms ago. Ignoring it. Please, check code for button double clicks.",
                        placement.getAdType().toString(),
                        placementToCheck.getAdType().toString(),
                        placementToCheck.getMsSinceLastShow()
                );
                _registry.serverLog.logError(ErrorCodes.CALLER_ERROR, message);

                if (placement != placementToCheck) {
                    placement.fireShowFailed(message);
                }

                return true;
            }
        }
        return false;
    }

    private boolean isShowingAd() {
        for (PlacementLifecycle placementToCheck : getFullscreenPlacements()) {
            if (placementToCheck.isShowing()) return true;
        }
        return false;
    }

    /**
     * Current handler, starting as NoneState; volatile so reads on other threads see the latest
     * switch.
     */
    private volatile StateHandler _stateHandler = new NoneState();
    /**
     * Operations waiting for a state, keyed by the state they need; become removes a state's entry
     * when it reaches that state.
     */
    private final HashMap<State, ArrayList<Runnable>> _delays = new HashMap<>();
    /**
     * Operations being replayed by become. It is non-empty only during a replay, which lets nested
     * become calls append to it instead of running operations recursively.
     */
    private final ArrayList<Runnable> _opQueue = new ArrayList<>();

    private final LogExtension _logExtension = new LogExtension();
    /**
     * Built after the two anonymous sources it takes; they read manager fields only when called,
     * so the fields declared later are set by then.
     */
    private final Registry _registry = new Registry(_contextReference, _clientData);
    private final WaterfallBus _waterfallBus = new WaterfallBus(_registry.handler, _registry.serverLog);

    private final InterstitialWaterfall _interstitialHandler = new InterstitialWaterfall(_waterfallBus, _registry);
    private final RewardedWaterfall _rewardedHandler = new RewardedWaterfall(_waterfallBus, _registry);
    private final BannerWaterfall _bannersHandler = new BannerWaterfall(_waterfallBus, _registry);

    private final JsonReporter _jsonReporter = new JsonReporter(_registry);
    private final LineItemReporter _lineItemReporter = new LineItemReporter(_jsonReporter, _registry);
    private final WaterfallReporter _waterfallReporter = new WaterfallReporter(_jsonReporter, _registry);
    private final ClientRtbReporter _clientRtbReporter = new ClientRtbReporter(_jsonReporter, _registry);

    private final BannerLifecycle _bannerLifecycle = new BannerLifecycle(_bannersHandler, _registry);

    private final InterstitialLifecycle _interstitialLifecycle = new InterstitialLifecycle(_interstitialHandler, _registry);

    private final RewardedLifecycle _rewardedLifecycle = new RewardedLifecycle(_rewardedHandler, _registry);

    /**
     * Field initialisers have already built the registry, bus, waterfalls, reporters and
     * lifecycles before this body subscribes listeners to the bus. Entering NoneState does
     * nothing.
     */
    private SayMedManager() {
        installWaterfallBus();

        _stateHandler.enter();
    }

    /**
     * All five listeners share PRIORITY_CALLBACK and are added in a fixed order: line items,
     * waterfall, client RTB, log extension, server log.
     */
    private void installWaterfallBus() {
        _waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _lineItemReporter);
        _waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _waterfallReporter);
        _waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _clientRtbReporter);
        _waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _logExtension);
        _waterfallBus.addListener(WaterfallBus.PRIORITY_CALLBACK, _registry.serverLog);
    }

    /**
     * The activity is stored before dispatch so the context reference can already return it during
     * NoneState.init.
     */
    void init(SayMedConfig config, Activity activity) {
        _activity = new WeakReference<>(activity);

        _stateHandler.init(config, activity);
    }

    /**
     * initManager.start runs immediately, even when the state machine's start is delayed until
     * Configured.
     */
    void start() {
        _stateHandler.start();
        _registry.initManager.start();
    }

    void fetchBanner() {
        _stateHandler.fetchBanner();
    }

    /**
     * Banner show and hide bypass the state handler and call the banner waterfall directly, in any
     * state.
     */
    void showBanner(BannerPosition position) {
        _bannersHandler.show(position);
    }

    void hideBanner() {
        _bannersHandler.hide();
    }

    boolean canShowInterstitial() {
        return _stateHandler.canShowInterstitial();
    }

    void fetchInterstitial() {
        _stateHandler.fetchInterstitial();
    }

    /**
     * Acts on the lifecycle directly, whatever the state.
     */
    void stopInterstitialFetching() {
        _interstitialLifecycle.stopFetching();
    }

    void showInterstitial() {
        _stateHandler.showInterstitial();
    }

    void showRewarded() {
        _stateHandler.showRewarded();
    }

    boolean canShowRewarded() {
        return _stateHandler.canShowRewarded();
    }

    void fetchRewarded() {
        _stateHandler.fetchRewarded();
    }

    Registry getRegistry() {
        return _registry;
    }

    /**
     * Queues an operation to run when become reaches the given state, keeping call order per
     * state. None is rejected because become never moves back to the first state.
     */
    private void delayTo(State state, Runnable operation) {
        if (State.None == state) {
            throw new IllegalStateException("Delayed state can't be none");
        }

        ArrayList<Runnable> delays = _delays.get(state);
        if (null == delays) {
            delays = new ArrayList<>();
            _delays.put(state, delays);
        }
        delays.add(operation);
    }

    /**
     * Checks that the move is allowed, switches handlers, then replays the operations delayed to
     * the new state.
     */
    private void become(StateHandler state) {
        if (Mode.isStartLogEnabled()) {
            _registry.serverLog.logEvent("SayMed sdk becomes " + state.getState().toString());
        }

        final State currentState = _stateHandler.getState();
        final State newState = state.getState();

        // Enum compareTo gives the ordinal difference, so only a step of exactly one passes:
        // Configured (3) to FetchingWaterfall (4) gives 1, while FetchingConfigOrCache (1) to
        // Configured (3) gives 2 and needs the alternative path.
        final boolean stateAdvanced = (1 == newState.compareTo(currentState));
        final boolean alternativePath = (State.FetchingConfigOrCache == currentState) && (State.Configured == newState);

        if (!stateAdvanced && !alternativePath) {
            throw new IllegalStateException(String.format("Can't become %s from %s", newState.toString(), currentState.toString()));
        }

        _stateHandler.exit();

        _stateHandler = state;
        _stateHandler.enter();

        // Fails if enter switched the state synchronously; transitions must come later, from the
        // async fetch callbacks.
        if (_stateHandler != state) {
            throw new IllegalStateException("Can't change state right on enter");
        }

        // Taken out of the map before running, so each delayed operation for this state runs once.
        final ArrayList<Runnable> delays = _delays.get(newState);
        _delays.remove(newState);
        if (null != delays && !delays.isEmpty()) {
            // An empty queue marks the outermost replay. Operations run in order, and the size is
            // re-read on each pass so operations appended by a nested become also run here.
            // Example: a start delayed to Configured runs and becomes FetchingWaterfall, and that
            // nested become only appends its own delayed operations.
            if (_opQueue.isEmpty()) {
                _opQueue.addAll(delays);
                for (int i=0; i<_opQueue.size(); ++i) {
                    _opQueue.get(i).run();
                }
                _opQueue.clear();
            } else {
                // Inside a replay a nested become only appends, keeping operations in order
                // without recursion.
                _opQueue.addAll(delays);
            }
        }
    }

    /**
     * Prefers the app version from the config, then the package's versionName, and returns null
     * when the package lookup fails.
     */
    private String getAppVersion(Context context) {
        if (null != _sdkConfig && null != _sdkConfig.getAppVersion()) {
            return _sdkConfig.getAppVersion();
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            _registry.serverLog.logException(e, "SayMedManager.getAppVersion");
        }

        return null;
    }

    /**
     * Fixed order, interstitial then rewarded, so checkAlreadyShowing reports the first one found
     * showing.
     */
    private List<PlacementLifecycle<?>> getFullscreenPlacements() {
        return Arrays.asList(new PlacementLifecycle<?>[]{_interstitialLifecycle, _rewardedLifecycle});
    }

    void addBannerListener(BannerListener listener) {
        _bannerLifecycle.addListener(listener);
    }

    void addInterstitialListener(InterstitialListener listener) {
        _interstitialLifecycle.addListener(listener);
    }

    void addRewardedListener(RewardedListener listener) {
        _rewardedLifecycle.addListener(listener);
    }

    Boolean isGdprApplicable() {
        return _registry.privacy.isGdprApplicable();
    }

    UserGdprConsent getCurrentGdprConsent() {
        return _registry.privacy.getCurrentGdprConsent();
    }

    /**
     * Goes through the state handler, so before init the change waits for FetchingConfigOrCache.
     */
    void grantGdprConsent() {
        _stateHandler.grantGdprConsent();
    }

    void revokeGdprConsent() {
        _stateHandler.revokeGdprConsent();
    }

    void addLogPlugin(LogPlugin listener) {
        _logExtension.addLogPlugin(listener);
    }

    /**
     * Logs a suspend event and forwards to the lifecycle plugin, whose listeners include the flush
     * registered in init.
     */
    void onPause() {
        _registry.serverLog.logEvent("suspendEvent");
        _registry.lifecycle.onPause();
    }

    void onResume() {
        _registry.serverLog.logEvent("resumeEvent");
        _registry.lifecycle.onResume();
    }

    /**
     * Answered immediately in Started; in any earlier state the callback waits until Started is
     * reached.
     */
    void getAdNetworksList(NetworkListCallback callback) {
        _stateHandler.getAdNetworksList(callback);
    }

}
