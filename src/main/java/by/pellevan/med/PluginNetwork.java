/*
 * An open set of ad networks in which each instance pairs an integer code with an optional name.
 * Each constructor registers the instance in a static code-to-instance map. The named constants
 * fill the map during class initialisation. For a code with no constant, valueOf creates and
 * registers an unnamed instance once, so later lookups return the same object and comparing by
 * identity holds for codes obtained through valueOf.
 */
package by.pellevan.med;

import android.util.SparseArray;

import androidx.annotation.NonNull;

public final class PluginNetwork {
    private final String _name;
    /**
     * Must stay above the constants, because static initialisers run in text order and the
     * constants' constructors call add on this map.
     */
    private static final SparseArray<PluginNetwork> _map = new SparseArray<>();

    /**
     * Replaces any entry with the same code, so each constant needs a distinct code for valueOf to
     * find it.
     */
    private static void add(PluginNetwork value) {
        _map.put(value._value, value);
    }

    public static final PluginNetwork AdMob = new PluginNetwork(1, "admob");
    public static final PluginNetwork AppLovin = new PluginNetwork(2, "applovin");
    public static final PluginNetwork ChartBoost = new PluginNetwork(3, "chartboost");
    public static final PluginNetwork MoPub = new PluginNetwork(4, "mopub");
    public static final PluginNetwork Facebook = new PluginNetwork(5, "facebook");
    public static final PluginNetwork UnityAds = new PluginNetwork(6, "unityads");
    public static final PluginNetwork Amazon = new PluginNetwork(7, "amazon");
    public static final PluginNetwork IronSource = new PluginNetwork(8, "ironsource");
    public static final PluginNetwork MobFox = new PluginNetwork(9, "mobfox");
    public static final PluginNetwork Tapjoy = new PluginNetwork(10, "tapjoy");
    public static final PluginNetwork Snapchat = new PluginNetwork(11, "snapchat");
    public static final PluginNetwork Vungle = new PluginNetwork(12, "vungle");
    public static final PluginNetwork SayPromo = new PluginNetwork(13, "saypromo");
    public static final PluginNetwork Bytedance = new PluginNetwork(14, "bytedance");
    public static final PluginNetwork Organic = new PluginNetwork(16, "organic");
    public static final PluginNetwork Fyber = new PluginNetwork(17, "fyber");
    public static final PluginNetwork Tiktok = new PluginNetwork(18, "tiktok");
    public static final PluginNetwork Toutiao = new PluginNetwork(19, "toutiao");
    public static final PluginNetwork Tencent = new PluginNetwork(20, "tencent");
    public static final PluginNetwork InMobi = new PluginNetwork(21, "inmobi");
    public static final PluginNetwork Mintegral = new PluginNetwork(22, "mintegral");
    public static final PluginNetwork APS = new PluginNetwork(23, "aps");
    public static final PluginNetwork AdColony = new PluginNetwork(26, "adcolony");

    private final int _value;

    private PluginNetwork(int value, String name) {
        this._value = value;
        this._name = name;
        add(this);
    }

    private PluginNetwork(int value) {
        this._value = value;
        this._name = null;
        add(this);
    }

    public int getValue() {
        return _value;
    }

    @Override
    public @NonNull String toString() { return _name != null ? _name : Integer.toString(_value);}

    /**
     * Synchronized so two threads asking for the same unknown code don't each create an instance.
     * Code 15 yields a new unnamed instance on the first call and that same instance afterwards.
     */
    public static PluginNetwork valueOf(int value) {
        synchronized (_map) {
            PluginNetwork pn = _map.get(value);
            if (pn == null) {
                pn = new PluginNetwork(value);
            }
            return pn;
        }
    }
}
