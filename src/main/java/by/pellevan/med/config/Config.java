/*
 * Holds the server-supplied settings (plugin init configs, player data, waterfalls and the
 * downstream config) in memory, and also writes their JSON into the cache kept for this class.
 * Reads check memory first and fall back to parsing the cached JSON, which lets values outlive the
 * process once Cache.init has received a Context. It also queues callbacks per waterfall:
 * refreshing opens a queue, runWithFreshWaterfall either runs a callback at once or adds it to the
 * queue, and ready runs the queue. The banner refresh interval comes from the downstream config,
 * or from the SDK config passed to init when the downstream config has none.
 */
package by.pellevan.med.config;

import android.content.Context;

import androidx.annotation.Nullable;

import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.SayMedConfig;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.mediation.WaterfallLoader;
import by.pellevan.med.network.PlayerResponse;
import by.pellevan.med.network.PluginInitConfig;
import by.pellevan.med.network.WaterfallRequest;
import by.pellevan.med.network.WaterfallResponse;
import by.pellevan.med.plugins.WaterfallMiddleware;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class Config {
    /**
     * These are keys inside this class's cache. The prefixes keep entries apart: for example,
     * waterfall "abc" is stored under "waterfalls/abc" and a network's init config under "init/"
     * plus its value.
     */
    private static final String keyUser = "user";
    private static final String keyConfig = "downstreamConfig";
    private static String keyPluginInit(PluginNetwork pluginNetwork) {
        return "init/" + pluginNetwork.getValue();
    }
    private static String keyWaterfall(String waterfallId) {
        return "waterfalls/" + waterfallId;
    }

    private final Cache _cache;
    private final ServerLog _serverLog;
    private final WaterfallMiddleware _waterfallMiddleware;

    private SayMedConfig _sdkConfig;
    private final HashMap<PluginNetwork, PluginInitConfig> _pluginInit = new HashMap<>();
    private final HashMap<String, WaterfallData> _waterfalls = new HashMap<>();
    private DownstreamConfig _downstreamConfig = null;
    /**
     * A key's presence means a refresh of that waterfall is in progress. Its list holds the
     * callbacks waiting for the refresh to finish.
     */
    private final HashMap<String, ArrayList<Runnable>> _onRefresh = new HashMap<>();

    public Config(ServerLog serverLog, WaterfallMiddleware waterfallMiddleware) {
        _serverLog = serverLog;
        _waterfallMiddleware = waterfallMiddleware;
        _cache = new Cache("MAIN", _serverLog);
    }

    public void init(Context appContext, SayMedConfig sdkConfig) {
        _sdkConfig = sdkConfig;
        _cache.init(appContext);
    }

    /**
     * Initial configs count as present once setPlayerData has stored the player JSON under
     * keyUser.
     */
    public boolean hasInitialConfigs() {
        CacheInterface cache = _cache.getForClass(getClass());
        return cache.contains(keyUser);
    }

    public void setInitConfigs(List<PluginInitConfig> pluginInitConfigs) {
        CacheInterface.Editor editor = _cache.getForClass(getClass()).edit();
        for (PluginInitConfig pluginInitConfig : pluginInitConfigs) {
            _pluginInit.put(pluginInitConfig.getPluginNetwork(), pluginInitConfig);
            editor.putJsonObject(keyPluginInit(pluginInitConfig.getPluginNetwork()), pluginInitConfig.getJson());
        }
        editor.apply();
    }

    /**
     * Memory is checked first, then the cache. A config rebuilt from cached JSON is not put back
     * into _pluginInit, so every such miss parses the JSON again. Returns null when neither memory
     * nor the cache has the network.
     */
    public JsonObject getInitConfig(PluginNetwork pluginNetwork) {
        PluginInitConfig pluginInitConfig = _pluginInit.get(pluginNetwork);
        if (pluginInitConfig == null) {
            CacheInterface cache = _cache.getForClass(getClass());
            JsonObject json = cache.getJsonObject(keyPluginInit(pluginNetwork));
            if (json == null) {
                return null;
            }
            pluginInitConfig = new PluginInitConfig(pluginNetwork, json);
        }
        return pluginInitConfig.getJson();
    }

    public boolean hasInitConfig(PluginNetwork pluginNetwork) {
        JsonObject initConfig = getInitConfig(pluginNetwork);
        return initConfig != null;
    }

    /**
     * Only the raw json is written, under keyUser. That key is what hasInitialConfigs checks.
     */
    public void setPlayerData(PlayerResponse parsed, JsonObject json) {
        _cache.getForClass(getClass()).edit().putJsonObject(keyUser, json).apply();
    }

    /**
     * A null json is passed on to putJsonObject. In InMemCache that removes any earlier stored
     * config, while the in-memory config is still replaced.
     */
    public void setDownStreamConfig(DownstreamConfig config, @Nullable JsonObject json) {
        _downstreamConfig = config;
        _cache.getForClass(getClass()).edit().putJsonObject(keyConfig, json).apply();
    }

    /**
     * Returns false at the first waterfall found neither in memory nor in the cache. An empty list
     * gives true. Waterfalls loaded from the cache while checking are also kept in _waterfalls.
     */
    public boolean hasAllWaterfalls(List<WaterfallRequest> requests) {
        for (WaterfallRequest request : requests) {
            String waterfallId = request.getWaterfallId();
            WaterfallData waterfallData = getWaterfallDataForIdInternal(waterfallId);
            if (waterfallData == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The in-memory entry is keyed by the parsed waterfall's id, while the cache key uses the id
     * from the JSON wrapper. All waterfalls in the response are written with a single apply.
     */
    public void setWaterfalls(WaterfallResponse response) {
        CacheInterface.Editor editor = _cache.getForClass(getClass()).edit();
        for (WaterfallResponse.ParsedWaterfall parsedWaterfall : response.getWaterfalls()) {
            WaterfallData waterfallData = parsedWaterfall.getWaterfall();
            WaterfallResponse.WaterfallJson waterfallJson = parsedWaterfall.getJson();
            _waterfalls.put(waterfallData.getId(), waterfallData);
            editor.putJsonObject(keyWaterfall(waterfallJson.getWaterfallId()), waterfallJson.getJson());
        }
        editor.apply();
    }

    @Nullable
    public WaterfallData getWaterfallDataForId(String waterfallId) {
        return getWaterfallDataForId(waterfallId, true);
    }

    @Nullable
    public WaterfallData getWaterfallDataForId(String waterfallId, boolean withMiddleware) {
        WaterfallData waterfallData = getWaterfallDataForIdInternal(waterfallId);
        if (waterfallData == null || !withMiddleware) {
            return waterfallData;
        }

        return _waterfallMiddleware.modifyWaterfall(waterfallData);
    }

    /**
     * For a key with no cached JSON, null JSON is passed to fromJson. Only a non-null result is
     * kept in memory, so a miss is tried again on the next call.
     */
    private WaterfallData getWaterfallDataForIdInternal(String waterfallId) {
        WaterfallData waterfallData = _waterfalls.get(waterfallId);
        if (waterfallData == null) {
            CacheInterface cache = _cache.getForClass(getClass());
            JsonObject waterfallDataJson = cache.getJsonObject(keyWaterfall(waterfallId));
            WaterfallLoader waterfallLoader = new WaterfallLoader(_serverLog)
                    .silentNullOnParseErrors(true)
                    .allowRtbLineItems(false);
            waterfallData = WaterfallData.fromJson(waterfallDataJson, waterfallLoader);
            if (waterfallData != null) {
                _waterfalls.put(waterfallId, waterfallData);
            }
        }
        return waterfallData;
    }

    /**
     * With no refresh in progress, the callback runs at once on the calling thread. Otherwise it
     * waits until ready is called for this waterfall.
     */
    public void runWithFreshWaterfall(String waterfallId, Runnable onRefresh) {
        ArrayList<Runnable> queue = _onRefresh.get(waterfallId);
        if (queue == null) {
            onRefresh.run();
        } else {
            queue.add(onRefresh);
        }
    }

    /**
     * Calling this again while a refresh is in progress keeps the existing queue, so callbacks
     * already waiting are not lost.
     */
    public void refreshing(String waterfallId) {
        if (_onRefresh.containsKey(waterfallId)) {
            return;
        }
        _onRefresh.put(waterfallId, new ArrayList<Runnable>());
    }

    public void ready(String waterfallId) {
        // The queue is removed before it runs, so a callback that calls runWithFreshWaterfall for
        // this waterfall runs at once instead of being queued. Each callback is wrapped on its
        // own, so one exception is logged and the rest still run.
        ArrayList<Runnable> queue = _onRefresh.remove(waterfallId);
        if (queue == null) {
            return;
        }
        for (Runnable runnable : queue) {
            try {
                runnable.run();
            } catch (Exception e) {
                _serverLog.logException(e, runnable.getClass().getSimpleName());
            }
        }
    }

    /**
     * Example: cached downstream JSON {"bannerRefreshIntervalMs":30000} gives 30000. Without that
     * field the value is null and the SDK config's interval is used, which requires init to have
     * set _sdkConfig.
     */
    public int getBannerRefreshIntervalMillis() {
        Integer bannerRefreshIntervalMillis = getDownstreamConfig().getBannerRefreshIntervalMillis();
        if (bannerRefreshIntervalMillis == null) {
            bannerRefreshIntervalMillis = _sdkConfig.getBannerRefreshIntervalMillis();
        }
        return bannerRefreshIntervalMillis;
    }

    /**
     * When the cache has no usable JSON, Nil is returned but _downstreamConfig stays null, so the
     * next call reads the cache again.
     */
    private DownstreamConfig getDownstreamConfig() {
        if (_downstreamConfig == null) {
            CacheInterface cache = _cache.getForClass(getClass());
            JsonObject json = cache.getJsonObject(keyConfig);
            _downstreamConfig = DownstreamConfig.fromJson(json, _serverLog);
            if (_downstreamConfig == null) {
                return DownstreamConfig.Nil;
            }
        }
        return _downstreamConfig;
    }

    public Cache getCache() {
        return _cache;
    }

    /**
     * Only the in-memory copy changes; the cached JSON is left as it was. Example: three line
     * items, one of them RTB, leave a new waterfall with two. If every item is RTB, the entry is
     * removed, so the next lookup parses it from the cache again.
     */
    public void removeRtbLineItemsFromWaterfall(String waterfallId) {
        WaterfallData waterfall = _waterfalls.get(waterfallId);
        if (waterfall == null) {
            return;
        }
        ArrayList<LineItem> lineItems = new ArrayList<>(waterfall.size());
        for (int i = 0, size = waterfall.size(); i < size; i++) {
            LineItem lineItem = waterfall.getLineItem(i);
            if (!lineItem.isRtbLineItem()) {
                lineItems.add(lineItem);
            }
        }
        if (lineItems.isEmpty()) {
            _waterfalls.remove(waterfallId);
        } else {
            _waterfalls.put(waterfallId, new WaterfallData(waterfallId, waterfall.getAdType(), lineItems, waterfall.getWalkStrategy()));
        }
    }
}
