package by.pellevan.med;

import android.app.Activity;

import by.pellevan.med.common.Registry;
import by.pellevan.med.log.ConsoleLog;

/**
 * Global interface for SayKit Unified.
 */
public final class SayMed {
    /**
     * SDK full name
     */
    public static final String SDK_NAME = "SayMed";

    /**
     * SDK version. Format is: YYYYMMddvv.
     */
    public static final int SDK_VERSION = 2020_12_11_00;

    /**
     * SDK_VERSION must keep exactly ten digits. 2020121100 becomes "2020.12.11.00", and fewer
     * digits make substring throw during class initialization.
     */
    private static String sdkCanonicalVersion() {
        String sv = Integer.toString(SDK_VERSION);
        return sv.substring(0,4) + "." + sv.substring(4,6) + "." + sv.substring(6,8) + "." + sv.substring(8,10);
    }

    /**
     * SDK version in format "YYYY.MM.DD.vv"
     * @see SayMed#SDK_VERSION
     */
    public static final String SDK_CANONICAL_VERSION = sdkCanonicalVersion();

    /**
     * Initializes SayKit SDK.
     */
    public static void init(final SayMedConfig config, final Activity activity) {
        // Applied on the caller's thread before posting, so logging from the queued init already
        // uses the configured level.
        ConsoleLog.init(config.getLogLevel());
        // Every state-changing call is posted to the registry handler. It runs later, in posting
        // order, and these methods return before the work is done.
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().init(config, activity);
            }
        });
    }

    /**
     * Start SDK work.
     */
    public static void start() {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().start();
            }
        });
    }

    /**
     * Argument-free operations reuse one Runnable each. Operations with arguments capture them in
     * a new Runnable per call.
     */
    private static final Runnable onPauseOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onPause();
        }
    };

    /**
     * Notify SayKit SDK about calling of the Activity.onPause().
     */
    public static void onPause() {
        getRegistry().handler.post(onPauseOp);
    }

    private static final Runnable onResumeOp = new Runnable() {
        @Override
        public void run() {
            getInstance().onResume();
        }
    };

    /**
     * Notify SayKit SDK about calling of the Activity.onResume().
     */
    public static void onResume() {
        getRegistry().handler.post(onResumeOp);
    }

    /**
     * Tells if european set of regulations are applicable to current user.
     *
     * @return 'true' if regulations are applicable, 'false' if regulations are not applicable, 'null' if it's unknown.
     */
    public static Boolean isGdprApplicable() {
        // Queries call the manager directly on the caller's thread, not through the handler. They
        // may not yet reflect operations still queued, such as a just-posted grantGdprConsent.
        return getInstance().isGdprApplicable();
    }

    /**
     * Returns current European consent state of current user.
     */
    public static UserGdprConsent getCurrentGdprConsent() {
        return getInstance().getCurrentGdprConsent();
    }

    private static final Runnable grantGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().grantGdprConsent();
        }
    };

    /**
     * Grants European consent to current user.
     */
    public static void grantGdprConsent() {
        getRegistry().handler.post(grantGdprConsentOp);
    }

    private static final Runnable revokeGdprConsentOp = new Runnable() {
        @Override
        public void run() {
            getInstance().revokeGdprConsent();
        }
    };

    /**
     * Revokes European consent to current user.
     */
    public static void revokeGdprConsent() {
        getRegistry().handler.post(revokeGdprConsentOp);
    }

    /**
     * Adds new {@link BannerListener} to banner's callbacks
     */
    public static void addBannerListener(BannerListener listener) {
        // Listener registration is not posted. It takes effect at once, before any fetch already
        // queued runs.
        getInstance().addBannerListener(listener);
    }

    private static final Runnable fetchBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchBanner();
        }
    };

    /**
     * Start fetching banners from specified waterfall
     */
    public static void fetchBanner() {
        getRegistry().handler.post(fetchBannerOp);
    }

    /**
     * Shows already fetched banner.
     */
    public static void showBanner(final BannerPosition position) {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().showBanner(position);
            }
        });
    }

    private static final Runnable hideBannerOp = new Runnable() {
        @Override
        public void run() {
            getInstance().hideBanner();
        }
    };

    /**
     * Hides banner.
     */
    public static void hideBanner() {
        getRegistry().handler.post(hideBannerOp);
    }

    /**
     * Adds new {@link InterstitialListener} to interstitial's callbacks
     */
    public static void addInterstitialListener(InterstitialListener interstitialListener) {
        getInstance().addInterstitialListener(interstitialListener);
    }

    /**
     * Check if we already have interstitial to show.
     * @return 'true' if we have it, 'false' if not.
     */
    public static boolean hasInterstitial() {
        // Not queued, so this may still be false right after fetchInterstitial is called.
        return getInstance().canShowInterstitial();
    }

    private static final Runnable fetchInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchInterstitial();
        }
    };

    /**
     * Start fetching interstitial from ad networks.
     */
    public static void fetchInterstitial() {
        getRegistry().handler.post(fetchInterstitialOp);
    }

    private static Runnable stopInterstitialFetchingOp = new Runnable() {
        @Override
        public void run() {
            getInstance().stopInterstitialFetching();
        }
    };

    /**
     * Terminates ongoing interstitial fetching.
     */
    public static void stopInterstitialFetching() {
        getRegistry().handler.post(stopInterstitialFetchingOp);
    }

    private static final Runnable showInterstitialOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showInterstitial();
        }
    };

    /**
     * Shows already fetched interstitial.
     */
    public static void showInterstitial() {
        getRegistry().handler.post(showInterstitialOp);
    }

    /**
     * Adds new {@link RewardedListener} to rewarded' callbacks.
     * <p>
     *     To process 'rewarded' events define your own implementation of {@link RewardedListener}
     *     and add it to manager through this method.
     * </p>
     */
    public static void addRewardedListener(RewardedListener rewardedListener) {
        getInstance().addRewardedListener(rewardedListener);
    }

    /**
     * Check if we already have fetched rewarded to show.
     * @return 'true' if we have it, 'false' if not.
     */
    public static boolean hasRewarded() {
        // Not queued, so this may still be false right after fetchRewarded is called.
        return getInstance().canShowRewarded();
    }

    private static final Runnable fetchRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().fetchRewarded();
        }
    };

    /**
     * Start rewarded ad fetching through waterfall.
     */
    public static void fetchRewarded() {
        getRegistry().handler.post(fetchRewardedOp);
    }

    private static final Runnable showRewardedOp = new Runnable() {
        @Override
        public void run() {
            getInstance().showRewarded();
        }
    };

    /**
     * Show previously fetched rewarded ad.
     */
    public static void showRewarded() {
        getRegistry().handler.post(showRewardedOp);
    }

    /**
     * Add new custom {@link LogPlugin} implementation to analytic subsystem.
     * @param logPlugin - custom analytics implementations
     */
    public static void addLogPlugin(LogPlugin logPlugin) {
        getInstance().addLogPlugin(logPlugin);
    }

    /**
     * Asynchronously requests list of SayKit plugin configurations and
     * returns it in callback.
     * @param callback to return list of plugin configurations through.
     */
    public static void getAdNetworksList(final NetworkListCallback callback) {
        getRegistry().handler.post(new Runnable() {
            @Override
            public void run() {
                getInstance().getAdNetworksList(callback);
            }
        });
    }

    /**
     * The handler used for every posted operation comes from the manager singleton.
     */
    private static Registry getRegistry() {
        return SayMedManager.getInstance().getRegistry();
    }

    private static SayMedManager getInstance() {
        return SayMedManager.getInstance();
    }
}
