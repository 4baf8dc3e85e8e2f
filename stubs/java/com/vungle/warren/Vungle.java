// Stand-in for the Vungle SDK so that SayMed's Vungle plugin runs here; not the vendor's code.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Vungle {
    public enum Consent {
        OPTED_IN,
        OPTED_OUT
    }

    static volatile Context _context;
    private static final Set<String> _ready = Collections.synchronizedSet(new HashSet<String>());

    // This stand-in serves every placement id it is asked about.
    private static final Collection<String> _validPlacements = new AbstractCollection<String>() {
        @Override
        public boolean contains(Object o) {
            return o instanceof String;
        }

        @Override
        public Iterator<String> iterator() {
            return Collections.<String>emptySet().iterator();
        }

        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * Init always succeeds and ignores the app id and settings, unlike Vungle, whose callback can
     * get onError.
     */
    public static void init(String appId, Context context, final InitCallback callback, VungleSettings settings) {
        _context = context;
        post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static void updateConsentStatus(Consent status, String consentMessageVersion) {
    }

    public static Collection<String> getValidPlacements() {
        return _validPlacements;
    }

    public static void loadAd(String placementId, LoadAdCallback callback) {
        load(placementId, callback, _ready);
    }

    public static boolean canPlayAd(String placementId) {
        return _ready.contains(placementId);
    }

    /**
     * Nothing is played, unlike Vungle: start, rewarded and end are posted back to back, so every
     * play is rewarded.
     */
    public static void playAd(final String placementId, AdConfig config, final PlayAdCallback callback) {
        _ready.remove(placementId);
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdStart(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdRewarded(placementId);
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                callback.onAdEnd(placementId);
            }
        });
    }

    /**
     * A fixed token for any count, whereas Vungle generates real bid tokens.
     */
    public static String getAvailableBidTokens(int count) {
        return "vungle-bid-token";
    }

    static void load(final String placementId, final LoadAdCallback callback, final Set<String> ready) {
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId != null && !placementId.isEmpty()) {
                    ready.add(placementId);
                    callback.onAdLoad(placementId);
                } else {
                    callback.onError(placementId, new VungleException(1));
                }
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
