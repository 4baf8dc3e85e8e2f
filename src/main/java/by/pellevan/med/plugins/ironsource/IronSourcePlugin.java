/*
 * Wraps the IronSource demand-only SDK for interstitial and rewarded ads as process-wide static
 * state. init stores the dependencies, forwards consent, installs one SDK listener and starts the
 * SDK; per-item plugins then register by placement id and call the load and show helpers here. The
 * SDK listener fans each callback out through emit to the item registered for that instance id.
 * Two volatile gates control loading: _showingAdType is set when a show starts and _isSuspended
 * when a load is refused or a show overlaps, and resumePlugin clears both on a close, show failure
 * or reward.
 */
package by.pellevan.med.plugins.ironsource;

import android.app.Activity;

import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMed;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.BannerPlugin;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;
import by.pellevan.med.plugins.PluginReg;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;

import java.util.HashMap;

public final class IronSourcePlugin {
    /**
     * Shared with the bidding plugin's config builder and used to build the mediation type string.
     */
    public static PluginConfig pluginConfig = new PluginConfig(PluginNetwork.IronSource, 2020063001, "7.0.4.1");

    /**
     * Set by init; the lifecycle listener, emit's exception logging and the SDK listener's event
     * logging all read it, so they need init to have run first.
     */
    private static volatile PluginDeps _deps;

    /**
     * Ad type whose show has started and not yet closed, failed or rewarded; null means nothing is
     * on screen, which both show helpers require before showing.
     */
    private static volatile AdType _showingAdType = null;
    /**
     * While true, every load of either type is refused, until resumePlugin runs.
     */
    private static volatile boolean _isSuspended = false;

    /**
     * Forwards activity pause and resume to the SDK, posted to deps.mainHandler so the SDK calls
     * run on that handler's thread whichever thread reports the lifecycle change.
     */
    private static final PluginActLifecycle.Listener _lifecycleListener = new PluginActLifecycle.Listener() {
        @Override public void onPause(final Activity activity) {
            _deps.mainHandler.post(new Runnable() {
                @Override public void run() {
                    IronSource.onPause(activity);
                }
            });
        }

        @Override public void onResume(final Activity activity) {
            _deps.mainHandler.post(new Runnable() {
                @Override public void run() {
                    IronSource.onResume(activity);
                }
            });
        }
    };

    private static final IronSourceListener _listener = new IronSourceListener();

    /**
     * The same interstitial and rewarded factories serve plain and bidding items; banners are not
     * supported on either path.
     */
    public static PluginReg.Record register() {
        return new PluginReg.Record(pluginConfig,
                IronSourceInit.factory, BannerPlugin.NONE, IronSourceInterstitial.factory, IronSourceRewarded.factory)
                .withRtb(IronSourceRtb.factory, BannerPlugin.NONE, IronSourceInterstitial.factory, IronSourceRewarded.factory);
    }

    static void init(String appKey, PluginDeps deps) {
        _deps = deps;

        final PluginPrivacy privacy = deps.privacy;
        // The consent listener is called once right after it is added, so the SDK gets the current
        // consent before initISDemandOnly, and again on each later change.
        PluginPrivacy.ConsentListener consentListener = new PluginPrivacy.ConsentListener() {
            @Override public void onConsentChanged() {
                // Consent is forwarded only when GDPR applicability is exactly TRUE or consent has
                // been given; otherwise setConsent is not called at all.
                if (   (privacy.isGdprApplicable() == Boolean.TRUE)
                    || privacy.hasGdprConsent()) {
                    IronSource.setConsent(privacy.canCollectPersonalInfo());
                }
            }
        };
        privacy.addConsentListener(consentListener);
        consentListener.onConsentChanged();

        // One object serves both ad units and routes each callback by instance id to the items
        // added through addInterstitialListener or addRewardedListener.
        IronSource.setISDemandOnlyInterstitialListener(_listener);
        IronSource.setISDemandOnlyRewardedVideoListener(_listener);
        IronSource.setMediationType(getMediationType());
        // Only the interstitial and rewarded units are initialised, using the activity held by the
        // context reference.
        IronSource.initISDemandOnly(
                deps.contextReference.getActivity(),
                appKey,
                IronSource.AD_UNIT.INTERSTITIAL,
                IronSource.AD_UNIT.REWARDED_VIDEO
        );

        deps.lifecycle.addListener(_lifecycleListener);
    }

    /**
     * Joins fixed labels with the plugin's and the mediation SDK's canonical versions, with no
     * separators between the parts.
     */
    private static String getMediationType() {
        return "SayMed" + pluginConfig.getCanonicalPluginVersion() + "SDK" + SayMed.SDK_CANONICAL_VERSION;
    }

    /**
     * Allowed only when not suspended and the type being loaded is not the one on screen; e.g.
     * while an interstitial shows, a rewarded load passes but an interstitial load is refused.
     */
    private static boolean canLoadAd(AdType adType) {
        return !_isSuspended && (_showingAdType != adType);
    }

    static void loadInterstitial(String placementId) {
        if (canLoadAd(AdType.Interstitial)) {
            IronSource.loadISDemandOnlyInterstitial(placementId);
        } else {
            interstitialLoadError(placementId);
        }
    }

    static void loadRtbInterstitial(String placementId, String adm) {
        if (canLoadAd(AdType.Interstitial)) {
            IronSource.loadISDemandOnlyInterstitialWithAdm(placementId, adm);
        } else {
            interstitialLoadError(placementId);
        }
    }

    /**
     * The message records which gate blocked the load, then the plugin is suspended so later loads
     * of either type are refused until the show ends. The error is delivered through the SDK
     * listener as 509, which isNoFillError treats as no fill, so the item reports itemNoFill.
     */
    private static void interstitialLoadError(String placementId) {
        String errorMessage;
        if (_isSuspended) {
            errorMessage = "IronSourcePlugin.loadInterstitial was called while plugin is suspended";
        } else {
            errorMessage = "IronSourcePlugin.loadInterstitial was called while interstitial is showing";
        }
        _isSuspended = true;
        _listener.onInterstitialAdLoadFailed(placementId, new IronSourceError(509, errorMessage));
    }

    static void showInterstitial(String placementId) {
        // Only one show at a time across both ad types: _showingAdType is claimed before the SDK
        // call, and a second show while it is set suspends the plugin and fails with 1036, which
        // toSayErrorCode maps to ILLEGAL_STATE.
        if (_showingAdType == null) {
            _showingAdType = AdType.Interstitial;
            IronSource.showISDemandOnlyInterstitial(placementId);
        } else {
            _isSuspended = true;
            final IronSourceError error = new IronSourceError(1036, "IronSourcePlugin.showInterstitial was called while show in process");
            // not through _listener, whose resumePlugin() would end the suspension while the other ad is on screen
            emit(placementId, new InterstitialEvent() {
                @Override public void event(InterstitialListener listener) {
                    listener.onInterstitialAdShowFailed(error);
                }
            });
        }
    }

    static void loadRewarded(String placementId) {
        if (canLoadAd(AdType.Rewarded)) {
            IronSource.loadISDemandOnlyRewardedVideo(placementId);
        } else {
            rewardedLoadError(placementId);
        }
    }

    static void loadRtbRewarded(String placementId, String adm) {
        if (canLoadAd(AdType.Rewarded)) {
            IronSource.loadISDemandOnlyRewardedVideoWithAdm(placementId, adm);
        } else {
            rewardedLoadError(placementId);
        }
    }

    /**
     * Same refusal path as for interstitials, also with code 509 so the rewarded item reports no
     * fill.
     */
    private static void rewardedLoadError(String placementId) {
        String errorMessage;
        if (_isSuspended) {
            errorMessage = "IronSourcePlugin.loadRewarded was called while plugin is suspended";
        } else {
            errorMessage = "IronSourcePlugin.loadRewarded was called while rewarded is showing";
        }
        _isSuspended = true;
        _listener.onRewardedVideoAdLoadFailed(placementId, new IronSourceError(509, errorMessage));
    }

    /**
     * Same single-show rule as showInterstitial; the refusal code 1022 also maps to ILLEGAL_STATE.
     */
    static void showRewarded(String placementId) {
        if (_showingAdType == null) {
            _showingAdType = AdType.Rewarded;
            IronSource.showISDemandOnlyRewardedVideo(placementId);
        } else {
            _isSuspended = true;
            final IronSourceError error = new IronSourceError(1022, "IronSourcePlugin.showRewarded was called while show in process");
            // not through _listener, whose resumePlugin() would end the suspension while the other ad is on screen
            emit(placementId, new RewardedEvent() {
                @Override public void event(RewardedListener listener) {
                    listener.onRewardedVideoAdShowFailed(error);
                }
            });
        }
    }

    /**
     * Clears both gates, reopening loads and shows of either type; only the SDK listener's close,
     * show-failure and reward callbacks call it.
     */
    private static void resumePlugin() {
        _isSuspended = false;
        _showingAdType = null;
    }

    /**
     * Groups SDK codes into mediation error codes; a null error or any unlisted code gives
     * PLUGIN_INTERNAL_ERROR, e.g. 1052 gives PLUGIN_NETWORK_ERROR and 1020 gives
     * PLUGIN_CONFIGURATION_ERROR.
     */
    static int toSayErrorCode(@Nullable IronSourceError ironSourceError) {
        if (ironSourceError == null) return ErrorCodes.PLUGIN_INTERNAL_ERROR;

        switch (ironSourceError.getErrorCode()) {
            case 508:                                          return ErrorCodes.PLUGIN_INIT_ERROR;
            case 1027:                                         return ErrorCodes.PLUGIN_SHOW_ERROR;

            case 520:
            case 1052:
            case 1055:
                return ErrorCodes.PLUGIN_NETWORK_ERROR;

            case 1022:
            case 1023:
            case 1036:
            case 1037:
            case 1050:
            case 1051:
            case 1053:
            case 1054:
                return ErrorCodes.ILLEGAL_STATE;

            case 501:
            case 505:
            case 506:
            case 527:
            case 1020:
            case 1021:
                return ErrorCodes.PLUGIN_CONFIGURATION_ERROR;

            default:                                           return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }

    static String getErrorMessage(@Nullable IronSourceError ironSourceError) {
        // A null error yields the literal text "null", so callers get a message instead of an
        // exception.
        return ironSourceError == null ? "null" : ironSourceError.toString();
    }

    /**
     * One listener per placement: a second put for the same id replaces the first, which then
     * receives no more callbacks.
     */
    static void addInterstitialListener(String placementId, InterstitialListener listener) {
        synchronized (_interstitialListeners) {
            _interstitialListeners.put(placementId, listener);
        }
    }

    static void removeInterstitialListener(String placementId, InterstitialListener listener) {
        synchronized (_interstitialListeners) {
            // Compared by identity so an older item removing itself cannot unregister a newer item
            // for the same placement.
            if (_interstitialListeners.get(placementId) == listener) {
                _interstitialListeners.remove(placementId);
            }
        }
    }

    static void addRewardedListener(String placementId, RewardedListener listener) {
        synchronized (_rewardedListeners) {
            _rewardedListeners.put(placementId, listener);
        }
    }

    static void removeRewardedListener(String placementId, RewardedListener listener) {
        synchronized (_rewardedListeners) {
            if (_rewardedListeners.get(placementId) == listener) {
                _rewardedListeners.remove(placementId);
            }
        }
    }

    /**
     * Each map is guarded by synchronizing on itself; keys are placement ids, which the SDK
     * reports back as instance ids.
     */
    private static final HashMap<String, InterstitialListener> _interstitialListeners = new HashMap<>();
    private static final HashMap<String, RewardedListener> _rewardedListeners = new HashMap<>();

    private interface InterstitialEvent {
        void event(InterstitialListener listener);
    }

    private interface RewardedEvent {
        void event(RewardedListener listener);
    }

    /**
     * The listener is looked up under the lock but called outside it, so the lock is not held
     * while item code runs. Events for unregistered ids are dropped, and a listener's exception is
     * logged with its class name instead of reaching the SDK.
     */
    private static void emit(String placementId, InterstitialEvent event) {
        InterstitialListener listener;
        synchronized (_interstitialListeners) {
            listener = _interstitialListeners.get(placementId);
            if (listener == null) return;
        }
        try {
            event.event(listener);
        } catch (Exception e) {
            _deps.log.logException(PluginNetwork.IronSource, e, listener.getClass().getSimpleName());
        }
    }

    private static void emit(String placementId, RewardedEvent event) {
        RewardedListener listener;
        synchronized (_rewardedListeners) {
            listener = _rewardedListeners.get(placementId);
            if (listener == null) return;
        }
        try {
            event.event(listener);
        } catch (Exception e) {
            _deps.log.logException(PluginNetwork.IronSource, e, listener.getClass().getSimpleName());
        }
    }

    /**
     * 509 and 527 always count as no fill, and 510 only with one of three exact SDK messages.
     * Since items check this before toSayErrorCode, 527 reports itemNoFill although the mapping
     * alone would give PLUGIN_CONFIGURATION_ERROR.
     */
    static boolean isNoFillError(@Nullable IronSourceError ironSourceError) {
        if (ironSourceError == null) return false;

        if  (   (ironSourceError.getErrorCode() == 509)
            ||  (ironSourceError.getErrorCode() == 527)
            ) {
            return true;
        }

        return (ironSourceError.getErrorCode() == 510) &&
                (   ironSourceError.getErrorMessage().equals("Load failed - Instance already exhausted")
                ||  ironSourceError.getErrorMessage().equals("Load failed - Failed to load Interstitial ad")
                ||  ironSourceError.getErrorMessage().equals("Load failed - Failed to load RewardedVideo ad")
                );
    }

    /**
     * Single SDK listener for both ad units; each callback becomes an event object handed to emit
     * with its instance id. Events without arguments reuse preallocated instances, and events
     * carrying an error are built per call.
     */
    private static final class IronSourceListener implements ISDemandOnlyRewardedVideoListener, ISDemandOnlyInterstitialListener {
        @Override
        public void onInterstitialAdReady(String instanceId) {
            emit(instanceId, interstitialReadyEvent);
        }

        @Override
        public void onInterstitialAdLoadFailed(String instanceId, final IronSourceError ironSourceError) {
            emit(instanceId, new InterstitialEvent() {
                @Override public void event(InterstitialListener listener) {
                    listener.onInterstitialAdLoadFailed(ironSourceError);
                }
            });
        }

        private final InterstitialEvent interstitialReadyEvent = new InterstitialEvent() {
            @Override public void event(InterstitialListener listener) {
                listener.onInterstitialAdReady();
            }
        };

        @Override
        public void onInterstitialAdOpened(String instanceId) {
            _deps.log.logEvent(PluginNetwork.IronSource, "IronSourceListener.onInterstitialAdOpened " + instanceId);
            emit(instanceId, interstitialAdOpenedEvent);
        }

        private final InterstitialEvent interstitialAdOpenedEvent = new InterstitialEvent() {
            @Override public void event(InterstitialListener listener) {
                listener.onInterstitialAdOpened();
            }
        };

        @Override
        public void onInterstitialAdClosed(String instanceId) {
            _deps.log.logEvent(PluginNetwork.IronSource, "IronSourceListener.onInterstitialAdClosed " + instanceId);
            // The gates are cleared before the item hears of the close, so a load started from its
            // dismiss handler is not refused.
            resumePlugin();
            emit(instanceId, interstitialAdClosedEvent);
        }

        private final InterstitialEvent interstitialAdClosedEvent = new InterstitialEvent() {
            @Override public void event(InterstitialListener listener) {
                listener.onInterstitialAdClosed();
            }
        };

        @Override
        public void onInterstitialAdShowFailed(String instanceId, final IronSourceError ironSourceError) {
            // A show failure reported by the SDK ends the show state the same way as a close.
            resumePlugin();
            emit(instanceId, new InterstitialEvent() {
                @Override public void event(InterstitialListener listener) {
                    listener.onInterstitialAdShowFailed(ironSourceError);
                }
            });
        }

        @Override
        public void onInterstitialAdClicked(String instanceId) {
            emit(instanceId, interstitialAdClickedEvent);
        }

        private final InterstitialEvent interstitialAdClickedEvent = new InterstitialEvent() {
            @Override public void event(InterstitialListener listener) {
                listener.onInterstitialAdClicked();
            }
        };

        @Override
        public void onRewardedVideoAdLoadSuccess(String instanceId) {
            emit(instanceId, rewardedAdLoadSuccessEvent);
        }

        @Override
        public void onRewardedVideoAdLoadFailed(String instanceId, final IronSourceError ironSourceError) {
            emit(instanceId, new RewardedEvent() {
                @Override public void event(RewardedListener listener) {
                    listener.onRewardedVideoAdLoadFailed(ironSourceError);
                }
            });
        }

        private final RewardedEvent rewardedAdLoadSuccessEvent = new RewardedEvent() {
            @Override public void event(RewardedListener listener) {
                listener.onRewardedVideoAdLoadSuccess();
            }
        };

        @Override
        public void onRewardedVideoAdOpened(String instanceId) {
            _deps.log.logEvent(PluginNetwork.IronSource, "IronSourceListener.onRewardedVideoAdOpened " + instanceId);
            emit(instanceId, rewardedAdOpenedEvent);
        }

        private final RewardedEvent rewardedAdOpenedEvent = new RewardedEvent() {
            @Override public void event(RewardedListener listener) {
                listener.onRewardedVideoAdOpened();
            }
        };

        @Override
        public void onRewardedVideoAdClosed(String instanceId) {
            _deps.log.logEvent(PluginNetwork.IronSource, "IronSourceListener.onRewardedVideoAdClosed " + instanceId);
            // Cleared before emit for the same reason as the interstitial close.
            resumePlugin();
            emit(instanceId, rewardedAdClosedEvent);
        }

        private final RewardedEvent rewardedAdClosedEvent = new RewardedEvent() {
            @Override public void event(RewardedListener listener) {
                listener.onRewardedVideoAdClosed();
            }
        };

        @Override
        public void onRewardedVideoAdShowFailed(String instanceId, final IronSourceError ironSourceError) {
            resumePlugin();
            emit(instanceId, new RewardedEvent() {
                @Override public void event(RewardedListener listener) {
                    listener.onRewardedVideoAdShowFailed(ironSourceError);
                }
            });
        }

        @Override
        public void onRewardedVideoAdClicked(String instanceId) {
            emit(instanceId, rewardedAdClickedEvent);
        }

        private final RewardedEvent rewardedAdClickedEvent = new RewardedEvent() {
            @Override public void event(RewardedListener listener) {
                listener.onRewardedVideoAdClicked();
            }
        };

        @Override
        public void onRewardedVideoAdRewarded(String instanceId) {
            _deps.log.logEvent(PluginNetwork.IronSource, "IronSourceListener.onRewardedVideoAdRewarded " + instanceId);
            // The reward also clears the gates, so loads and shows reopen from the reward on, not
            // only at close.
            resumePlugin();
            emit(instanceId, rewardedAdRewardedEvent);
        }

        private final RewardedEvent rewardedAdRewardedEvent = new RewardedEvent() {
            @Override public void event(RewardedListener listener) {
                listener.onRewardedVideoAdRewarded();
            }
        };

    }

    /**
     * Per-item callbacks with the instance id already resolved; the interstitial item implements
     * it.
     */
    interface InterstitialListener {
        void onInterstitialAdReady();
        void onInterstitialAdLoadFailed(IronSourceError error);
        void onInterstitialAdOpened();
        void onInterstitialAdClosed();
        void onInterstitialAdShowFailed(IronSourceError error);
        void onInterstitialAdClicked();
    }

    /**
     * Rewarded counterpart, with an extra callback for the reward itself.
     */
    interface RewardedListener {
        void onRewardedVideoAdLoadSuccess();
        void onRewardedVideoAdLoadFailed(IronSourceError error);
        void onRewardedVideoAdOpened();
        void onRewardedVideoAdClosed();
        void onRewardedVideoAdShowFailed(IronSourceError error);
        void onRewardedVideoAdClicked();
        void onRewardedVideoAdRewarded();
    }
}
