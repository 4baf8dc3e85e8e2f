/*
 * Gives static test switches read from an optional Configuration implementation, which is loaded
 * by class name on first use. If that class cannot be loaded or created, _config stays null and
 * every query returns a neutral default: false, null, an empty string or list, or the value the
 * caller passed in. Every query except isStartLogEnabled calls init itself, so no separate setup
 * call is needed.
 */
package by.pellevan.med.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.LogLevel;
import by.pellevan.med.PluginNetwork;

import java.util.Collections;
import java.util.List;

public final class Mode {
    private static final String DEBUG_MODE_CLASS = "by.pellevan.med.config.DebugMode";

    /**
     * This is set before the load is attempted, so a failed load is never tried again.
     */
    private static boolean _initialized = false;

    @Nullable
    private static Mode.Configuration _config = null;

    /**
     * Methods here may return null to mean "no override". The static queries below turn that null
     * into their defaults.
     */
    public interface Configuration {
        List<PluginNetwork> getWhitelistNetworks();
        List<PluginNetwork> getTestNetworks();
        boolean testAllNetworks();
        String getFacebookPlacementPrefix(AdType adType);
        List<String> getAdMobTestDeviceIds();
        String getTestCountry();
        Boolean forceGdprApplicable();
        boolean testAlwaysOnline();
        boolean useDevServer();
        boolean clearGdprConsentOnStart();
        String overrideBannerWaterfall();
        String overrideInterstitialWaterfall();
        String overrideRewardedWaterfall();
        LogLevel overrideLogLevel();
    }

    /**
     * Returns true whatever the configuration says.
     */
    public static boolean isStartLogEnabled() {
        return true;
    }

    /**
     * A null whitelist skips nothing. A non-null list skips every line item whose network is not
     * in it, so an empty list skips all of them.
     */
    public static boolean shouldSkipLineItem(LineItem lineItem) {
        init();
        if (_config == null) {
            return false;
        }

        List<PluginNetwork> whitelistNetworks = _config.getWhitelistNetworks();
        if (whitelistNetworks == null) {
            return false;
        }

        return !whitelistNetworks.contains(lineItem.getNetwork());
    }

    /**
     * testAllNetworks takes precedence. Otherwise a network is in test mode only if it appears in
     * the test list.
     */
    public static boolean isNetworkInTestMode(PluginNetwork pluginNetwork) {
        init();
        if (_config == null) {
            return false;
        }

        if (_config.testAllNetworks()) {
            return true;
        }

        List<PluginNetwork> testNetworks = _config.getTestNetworks();
        if (testNetworks == null || testNetworks.isEmpty()) {
            return false;
        }

        return testNetworks.contains(pluginNetwork);
    }

    /**
     * Never returns null; an empty list is returned when there are no configured ids.
     */
    public static List<String> getAdMobTestDeviceIds() {
        init();
        if (_config != null) {
            List<String> adMobTestDeviceIds = _config.getAdMobTestDeviceIds();
            if (adMobTestDeviceIds != null) {
                return adMobTestDeviceIds;
            }
        }
        return Collections.emptyList();
    }

    public static String getFacebookPlacementPrefix(AdType adType) {
        init();
        if (_config == null) {
            return "";
        }

        String facebookPlacementPrefix = _config.getFacebookPlacementPrefix(adType);
        if (facebookPlacementPrefix == null) {
            return "";
        }
        return facebookPlacementPrefix;
    }

    @Nullable
    public static String getTestCountry() {
        init();
        if (_config == null) {
            return null;
        }
        return _config.getTestCountry();
    }

    public static boolean testAlwaysOnline() {
        init();
        if (_config == null) {
            return false;
        }
        return _config.testAlwaysOnline();
    }

    public static boolean useDevServer() {
        init();
        if (_config == null) {
            return false;
        }
        return _config.useDevServer();
    }

    public static boolean clearGdprConsentOnStart() {
        init();
        if (_config == null) {
            return false;
        }
        return _config.clearGdprConsentOnStart();
    }

    /**
     * The result is boxed so that null can mean "no override", whether there is no configuration
     * or the configuration itself returns null.
     */
    public static Boolean forceGdprApplicable() {
        init();
        if (_config == null) {
            return null;
        }
        return _config.forceGdprApplicable();
    }

    @Nullable
    public static String overrideBannerWaterfall(@Nullable String waterfall) {
        init();
        if (_config != null) {
            String bannerWaterfall = _config.overrideBannerWaterfall();
            if (bannerWaterfall != null) {
                return bannerWaterfall;
            }
        }
        return waterfall;
    }

    @Nullable
    public static String overrideInterstitialWaterfall(@Nullable String waterfall) {
        init();
        if (_config != null) {
            String interstitialWaterfall = _config.overrideInterstitialWaterfall();
            if (interstitialWaterfall != null) {
                return interstitialWaterfall;
            }
        }
        return waterfall;
    }

    @Nullable
    public static String overrideRewardedWaterfall(@Nullable String waterfall) {
        init();
        if (_config != null) {
            String rewardedWaterfall = _config.overrideRewardedWaterfall();
            if (rewardedWaterfall != null) {
                return rewardedWaterfall;
            }
        }
        return waterfall;
    }

    @NonNull
    public static LogLevel overrideLogLevel(@NonNull LogLevel logLevel) {
        init();
        if (_config != null) {
            LogLevel configLogLevel = _config.overrideLogLevel();
            if (configLogLevel != null) {
                return configLogLevel;
            }
        }
        return logLevel;
    }

    // Loads the optional debug configuration class, if it is present in the build.
    private static void init() {
        if (_initialized) {
            return;
        }
        _initialized = true;
        // Every exception is swallowed, including a missing class and a class that does not
        // implement Configuration. Creating the instance requires an accessible no-argument
        // constructor.
        try {
            _config = (Configuration) Class.forName(DEBUG_MODE_CLASS).newInstance();
        } catch (Exception ignored) {
        }
    }
}
