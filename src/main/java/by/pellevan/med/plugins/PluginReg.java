/*
 * Keeps a static table from each ad network to the factories its plugin supplies, filled once when
 * the class first initializes. Lookups for a line item go through its network: a missing entry
 * yields null, and otherwise the line item's RTB flag picks the RTB or the waterfall factory.
 * Records are built by each network plugin's register() call and may be extended in place with RTB
 * and middleware factories before they are added. Version queries and the network list read the
 * same table.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginConfig;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.plugins.adcolony.AdColonyPlugin;
import by.pellevan.med.plugins.admob.AdMobPlugin;
import by.pellevan.med.plugins.applovin.AppLovinPlugin;
import by.pellevan.med.plugins.aps.APSPlugin;
import by.pellevan.med.plugins.facebook.FacebookPlugin;
import by.pellevan.med.plugins.fyber.FyberPlugin;
import by.pellevan.med.plugins.inmobi.InMobiPlugin;
import by.pellevan.med.plugins.ironsource.IronSourcePlugin;
import by.pellevan.med.plugins.middleware.WaterfallMiddlewarePlugin;
import by.pellevan.med.plugins.mintegral.MintegralPlugin;
import by.pellevan.med.plugins.saypromo.SayPromoPlugin;
import by.pellevan.med.plugins.unityads.UnityPlugin;
import by.pellevan.med.plugins.vungle.VunglePlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class PluginReg {
    /**
     * Keyed by the network in each record's shared config, so a second record for the same network
     * replaces the first.
     */
    private static final HashMap<PluginNetwork, Record> _reg = new HashMap<>();

    static {
        // Runs once at class initialization; if two plugins ever report the same network, the
        // later line wins.
        add(FacebookPlugin.register());
        add(MintegralPlugin.register());
        add(IronSourcePlugin.register());
        add(UnityPlugin.register());
        add(AppLovinPlugin.register());
        add(AdMobPlugin.register());
        add(InMobiPlugin.register());
        add(FyberPlugin.register());
        add(VunglePlugin.register());
        add(SayPromoPlugin.register());
        add(APSPlugin.register());
        add(AdColonyPlugin.register());
    }

    /**
     * Returns the map's live values view, not a copy; its iteration order is the HashMap's, not
     * the registration order below.
     */
    static Collection<Record> getRecords() {
        return _reg.values();
    }

    /**
     * Null when the network has no record; RTB line items use the record's RTB banner factory,
     * which stays BannerPlugin.NONE unless withRtb was called.
     */
    static BannerPlugin createBanner(LineItem lineItem, PluginDeps deps) {
        Record record = _reg.get(lineItem.getNetwork());
        if (record == null) {
            return null;
        }

        if (lineItem.isRtbLineItem()) {
            return record.getRtbBannerFactory().create(lineItem, deps);
        }
        else {
            return record.getBannerFactory().create(lineItem, deps);
        }
    }

    /**
     * Same lookup and RTB split as createBanner, using the interstitial factories.
     */
    static InterstitialPlugin createInterstitial(LineItem lineItem, PluginDeps deps) {
        Record record = _reg.get(lineItem.getNetwork());
        if (record == null) {
            return null;
        }

        if (lineItem.isRtbLineItem()) {
            return record.getRtbInterFactory().create(lineItem, deps);
        }
        else {
            return record.getInterFactory().create(lineItem, deps);
        }
    }

    /**
     * Same lookup and RTB split as createBanner, using the rewarded factories.
     */
    static RewardedPlugin createRewarded(LineItem lineItem, PluginDeps deps) {
        Record record = _reg.get(lineItem.getNetwork());
        if (record == null) {
            return null;
        }

        if (lineItem.isRtbLineItem()) {
            return record.getRtbRewardedFactory().create(lineItem, deps);
        }
        else {
            return record.getRewardedFactory().create(lineItem, deps);
        }
    }

    private static void add(Record rec) {
        // The map key comes from the record itself, so callers only need to pass a fully built
        // record.
        _reg.put(rec.getSharedConfig().getPluginNetwork(), rec);
    }

    /**
     * Yields 0 for a network with no registered record.
     */
    public static int getPluginVersion(PluginNetwork network) {
        Record record = _reg.get(network);
        if (record == null) {
            return 0;
        } else {
            return record.getSharedConfig().getPluginVersion();
        }
    }

    /**
     * Yields null for a network with no registered record.
     */
    public static String getNetworkSdkVersion(PluginNetwork network) {
        Record record = _reg.get(network);
        if (record == null) {
            return null;
        } else {
            return record.getSharedConfig().getSdkVersion();
        }
    }

    /**
     * Builds a fresh list on each call, so callers may change it without touching the registry;
     * its order follows the map's iteration.
     */
    public static List<PluginConfig> getAdNetworksList() {
        ArrayList<PluginConfig> ret = new ArrayList<>();
        for (Record rec : PluginReg.getRecords()) {
            ret.add(rec._config);
        }
        return ret;
    }

    /**
     * Bundles one network's shared config with its factories; the five constructor values are
     * fixed, while the RTB and middleware factories start as NONE and are set through the
     * chainable with* methods.
     */
    public static class Record {
        private final PluginConfig _config;
        private final InitPlugin.Factory _initFactory;
        private final BannerPlugin.Factory _bannerFactory;
        private final InterstitialPlugin.Factory _interFactory;
        private final RewardedPlugin.Factory _rewardedFactory;

        /**
         * These defaults let a network without RTB support register normally; RtbPlugin.NONE
         * creates null, so RtbAdapter.getList leaves such networks out.
         */
        private RtbPlugin.Factory _rtbFactory = RtbPlugin.NONE;
        private InterstitialPlugin.Factory _interRtbFactory = InterstitialPlugin.NONE;
        private RewardedPlugin.Factory _rewardedRtbFactory = RewardedPlugin.NONE;
        private BannerPlugin.Factory _bannerRtbFactory = BannerPlugin.NONE;

        private WaterfallMiddlewarePlugin.Factory _middleware = WaterfallMiddlewarePlugin.NONE;

        public Record(PluginConfig config, InitPlugin.Factory initFactory, BannerPlugin.Factory bannerFactory, InterstitialPlugin.Factory interFactory, RewardedPlugin.Factory rewardedFactory) {
            _config = config;
            _initFactory = initFactory;
            _bannerFactory = bannerFactory;
            _interFactory = interFactory;
            _rewardedFactory = rewardedFactory;
        }

        /**
         * Parameters run banner, interstitial, rewarded, which differs from the assignment order
         * below; the record is changed in place and returned, e.g. new
         * Record(...).withRtb(...).withMiddleware(...).
         */
        public Record withRtb(RtbPlugin.Factory rtbFactory, BannerPlugin.Factory bannerRtbFactory, InterstitialPlugin.Factory interRtbFactory, RewardedPlugin.Factory rewardedRtbFactory) {
            _rtbFactory = rtbFactory;
            _interRtbFactory = interRtbFactory;
            _rewardedRtbFactory = rewardedRtbFactory;
            _bannerRtbFactory = bannerRtbFactory;
            return this;
        }

        public Record withMiddleware(WaterfallMiddlewarePlugin.Factory middleware) {
            _middleware = middleware;
            return this;
        }

        public PluginConfig getSharedConfig() {
            return _config;
        }

        public InitPlugin.Factory getInitFactory() { return _initFactory; }

        public InterstitialPlugin.Factory getInterFactory() { return _interFactory; }

        public RewardedPlugin.Factory getRewardedFactory() { return _rewardedFactory; }

        public BannerPlugin.Factory getBannerFactory() { return _bannerFactory; }

        public RtbPlugin.Factory getRtbFactory() {
            return _rtbFactory;
        }

        public InterstitialPlugin.Factory getRtbInterFactory() {
            return _interRtbFactory;
        }

        public RewardedPlugin.Factory getRtbRewardedFactory() {
            return _rewardedRtbFactory;
        }

        public BannerPlugin.Factory getRtbBannerFactory() {
            return _bannerRtbFactory;
        }

        public WaterfallMiddlewarePlugin.Factory getMiddleware() {
            return _middleware;
        }
    }
}
