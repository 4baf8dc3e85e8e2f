/*
 * Keeps one bid slot per configured APS placement. It requests a bid for each slot from the DTB ad
 * SDK, maps the returned price point to a cpm, and holds the result as fill data until the ad is
 * shown, consumed or expires. init parses the price points and line items from the config, starts
 * the requests, and then subscribes to lifecycle and consent changes. getLineItem turns a held
 * fill into a priced LineItem that carries the render map. The banner and interstitial plugins
 * report loaded, shown and consumed back through the onLineItem methods. SDK callbacks and plugin
 * reports are posted to _deps.handler before they change fill state, and failed requests are
 * retried after a delay.
 */
package by.pellevan.med.plugins.aps;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.AdType;
import by.pellevan.med.LineItem;
import by.pellevan.med.PluginNetwork;
import by.pellevan.med.common.AbstractRealTimer;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.plugins.ClientRtbListener;
import by.pellevan.med.plugins.ClientRtbPlacement;
import by.pellevan.med.plugins.PluginActLifecycle;
import by.pellevan.med.plugins.PluginDeps;
import by.pellevan.med.plugins.PluginPrivacy;
import by.pellevan.med.view.AdViewContainer;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class APSAdService implements PluginActLifecycle.Listener, PluginPrivacy.ConsentListener {
    /**
     * 600 * 1000 = 600000 is the delay handed to each ExpirationTimer once a fill arrives.
     */
    private static final long EXPIRATION_DELAY = 600 * 1000;
    /**
     * Retry delays used by onItemFailure, in milliseconds because they go to postDelayed: 60 s
     * after a no-fill and 5 s after any other error.
     */
    private static final long NO_FILL_DELAY = 60 * 1000;
    private static final long AFTER_ERROR_DELAY = 5 * 1000;

    /**
     * Key under which getLineItem stores the render map in the line item's custom data, and under
     * which getRenderMap reads it back.
     */
    private static final String renderDataKey = "apsRenderData";
    private static final Gson gson = new Gson();
    /**
     * Gson target type, so getRenderMap rebuilds a Map<String, Object> rather than returning a
     * bare JsonElement.
     */
    private static final Type mapTypeToken = new TypeToken<Map<String, Object>>() {}.getType();

    private PluginDeps _deps;
    private ClientRtbListener _rtbListener;
    /**
     * Maps each price point string to its cpm in hundredths. parsePricePoints fills it and getCpm
     * reads it.
     */
    private final HashMap<String, Integer> _pricePoints = new HashMap<>();
    /**
     * One entry per placementId. Several config sids for the same placement share one entry.
     */
    private final HashMap<String, APSLineItem> _lineItems = new HashMap<>();
    /**
     * Placement ids with a bid request in flight. fetchItem skips these, so it does not start a
     * second request for a placement until the first one succeeds or fails.
     */
    private final HashSet<String> _requesting = new HashSet<>();
    /**
     * Holds the listener that onLineItemLoaded registers for each placement id, to be told when
     * that placement's fill expires. A later registration replaces an earlier one.
     */
    private final HashMap<String, ExpirationListener> _expirationListeners = new HashMap<>();

    /**
     * Must run before init, because init uses _deps for logging, lifecycle and consent.
     */
    void setup(PluginDeps deps, ClientRtbListener rtbListener) {
        this._deps = deps;
        this._rtbListener = rtbListener;
    }

    /**
     * Line items must be parsed before startRequests, which walks _lineItems. Price points must be
     * in place before any response reaches getCpm. The listeners are added only after the first
     * round of requests.
     */
    void init(JsonObject currencyMap) {
        parsePricePoints(currencyMap);

        parseLineItems(currencyMap);

        startRequests();

        _deps.lifecycle.addListener(this);
        _deps.privacy.addConsentListener(this);
    }

    @Override
    public void onResume(Activity activity) {
        // On resume, only placements that getLineItem has already asked for are refetched.
        // fetchItem itself skips any that are filled or in flight.
        for (APSLineItem lineItem : _lineItems.values()) {
            if (lineItem.requested) fetchItem(lineItem);
        }
    }

    @Override
    public void onPause(Activity activity) {
    }

    @Override
    public void onConsentChanged() {
        // A consent change can make canRequestAmazon pass for the first time, so every placement
        // is tried again.
        startRequests();
    }

    private void startRequests() {
        for (APSLineItem lineItem : _lineItems.values()) {
            fetchItem(lineItem);
        }
    }

    /**
     * Starts one bid request for the item unless consent is missing, the item already holds a
     * fill, or a request is in flight. Any pending delayed retry is cancelled first whenever the
     * consent check passes, so a direct fetch replaces the scheduled one. The request is marked in
     * _requesting and an RTB attempt is emitted before loadAd. Both SDK callbacks post back to
     * _deps.handler, where onItemSuccess or onItemFailure clears the mark.
     */
    private void fetchItem(final APSLineItem lineItem) {
        if (!canRequestAmazon()) return;

        lineItem.cancelDelay();

        if (lineItem.fillData != null) return;
        if (_requesting.contains(lineItem.getUUID())) return;

        DTBAdSize adSize = null;
        // Banners use the fixed container banner size and interstitials use the SDK's interstitial
        // size. Any other AdType is logged and leaves no request and no _requesting mark.
        if (lineItem.getAdType() == AdType.Banner) {
            adSize = new DTBAdSize(AdViewContainer.Params.BANNER_WIDTH, AdViewContainer.Params.BANNER_HEIGHT, lineItem.getUUID());
        } else if (lineItem.getAdType() == AdType.Interstitial) {
            adSize = new DTBAdSize.DTBInterstitialAdSize(lineItem.getUUID());
        }
        if (adSize == null) {
            _deps.log.logError(PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "APS unsupported AdType " + lineItem.getAdType());
            return;
        }

        final DTBAdRequest dtbRequest = new DTBAdRequest();
        dtbRequest.setSizes(adSize);

        _requesting.add(lineItem.getUUID());
        _rtbListener.emitRtbAttempt(lineItem.placement);

        dtbRequest.loadAd(new DTBAdCallback() {

            @Override
            public void onFailure(@NonNull final AdError adError) {
                _deps.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemFailure(lineItem, adError);
                    }
                });
            }

            @Override
            public void onSuccess(@NonNull final DTBAdResponse dtbAdResponse) {
                _deps.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemSuccess(lineItem, dtbAdResponse);
                    }
                });
            }
        });
    }

    /**
     * Requests wait until onConsentChanged retries them. Where GDPR applies, consent is required;
     * otherwise requests are always allowed.
     */
    private boolean canRequestAmazon() {
        final Boolean isGdprApplicable = _deps.privacy.isGdprApplicable();
        if (isGdprApplicable == null)  // GDPR status is not known yet
            return false;

        if (isGdprApplicable)
            return _deps.privacy.hasGdprConsent();
        else
            return true;
    }

    /**
     * The in-flight mark is cleared before parsing, so an exception cannot leave the placement
     * blocked. On success the fill is stored, a ready bid with its cpm is emitted, and an
     * ExpirationTimer is started for this exact FillData. On an exception fillData stays null, an
     * error is emitted, and no delayed retry is queued here.
     */
    private void onItemSuccess(APSLineItem lineItem, DTBAdResponse response) {
        _requesting.remove(lineItem.getUUID());

        try {
            FillData fillData = new FillData(response.getRenderingMap(), getCpm(response));
            lineItem.fillData = fillData;
            _rtbListener.emitRtbReady(lineItem.placement, fillData.cpm);

            new ExpirationTimer(lineItem, fillData, EXPIRATION_DELAY).start();
        } catch (Exception e) {
            _deps.log.logException(PluginNetwork.APS, e, APSAdService.class.getSimpleName()+".onItemSuccess");

            _rtbListener.emitRtbError(lineItem.placement, ErrorCodes.UNKNOWN, e.toString());
        }

    }

    /**
     * Maps the single price point through _pricePoints. For example, a config entry with
     * pricePoints "p1" and cpm 1.5 stores 150, so a response whose amznslots is ["p1"] yields 150.
     * An absent amznslots key, a non-list value or an unknown price point throws, and
     * onItemSuccess catches it.
     */
    private int getCpm(DTBAdResponse response) throws Exception {
        // The price point is taken from the "amznslots" custom param and must be the only one.

        @SuppressWarnings("unchecked")
        List<String> pricePoints = (List<String>) response.getDefaultDisplayAdsRequestCustomParams().get("amznslots");
        if (pricePoints.size() != 1) {
            throw new Exception("DTBAdResponse should have exact one price point");
        }

        String pricePoint = pricePoints.get(0);

        if (_pricePoints.containsKey(pricePoint))
            return _pricePoints.get(pricePoint);

        throw new Exception(String.format("Unknown PricePoint %s in response", pricePoint));

    }

    /**
     * Clears the in-flight mark and queues a retry: after 60 s for a no-fill, after 5 s for other
     * errors. It then reports either a no-fill or a mapped error code with the SDK message.
     */
    private void onItemFailure(APSLineItem lineItem, AdError adError) {
        _requesting.remove(lineItem.getUUID());

        lineItem.fetchDelayed(getRefetchDelay(adError));

        if (adError.getCode() == AdError.ErrorCode.NO_FILL)
            _rtbListener.emitRtbNoFill(lineItem.placement);
        else
            _rtbListener.emitRtbError(lineItem.placement, toSayErrorCode(adError), adError.getMessage());
    }

    /**
     * Network, timeout and request errors become PLUGIN_NETWORK_ERROR. Every other code becomes
     * PLUGIN_INTERNAL_ERROR. onItemFailure sends NO_FILL down its own path, so that code never
     * arrives here.
     */
    private int toSayErrorCode(AdError adError) {
        switch (adError.getCode()) {
            case NETWORK_ERROR:
            case NETWORK_TIMEOUT:
            case REQUEST_ERROR:
                return ErrorCodes.PLUGIN_NETWORK_ERROR;
            default:
                return ErrorCodes.PLUGIN_INTERNAL_ERROR;
        }
    }

    private long getRefetchDelay(AdError adError) {
        if (adError.getCode() == AdError.ErrorCode.NO_FILL)
            return NO_FILL_DELAY;
        else
            return AFTER_ERROR_DELAY;
    }

    /**
     * Each entry needs placementId, sid and adType, and entries are keyed by placementId in config
     * order. The first entry for a placement creates its APSLineItem. A later entry with the same
     * adType adds its sid through withNewLineItem. A later entry with a different adType is logged
     * and dropped, so the first definition wins. An adType that AdType.valueOf cannot map is
     * logged and skipped.
     */
    private void parseLineItems(JsonObject currencyMap) {
        JsonArray lineItems = currencyMap.getAsJsonArray("lineItems");
        if (lineItems == null) {
            _deps.log.logError(PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "APS misses lineItems config");
            return;
        }

        for (JsonElement lineItemJson : lineItems) {
            JsonObject lineItemObj = lineItemJson.getAsJsonObject();

            String placementId = lineItemObj.get("placementId").getAsString();
            String line_item_id = lineItemObj.get("sid").getAsString();
            int adTypeVal = lineItemObj.get("adType").getAsInt();
            AdType adType = AdType.valueOf(adTypeVal);
            if (adType == null) {
                _deps.log.logError(PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Invalid adType " + adTypeVal);
                continue;
            }
            APSLineItem curr = _lineItems.get(placementId);
            if (curr == null) {
                _lineItems.put(placementId, new APSLineItem(placementId, adType, line_item_id));
            } else if (curr.getAdType() != adType) {
                _deps.log.logError(
                        PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                        String.format(
                                Locale.ENGLISH,
                                "APS has conflicting LineItem definition. %s %s vs %s %s",
                                curr.getUUID(), curr.getAdType(),
                                placementId, adType
                        )
                );

            } else {
                curr.placement = curr.placement.withNewLineItem(line_item_id);
            }
        }
    }

    /**
     * Each entry's "pricePoints" string maps to its cpm times 100, truncated by intValue; for
     * example, cpm 0.125 gives 12.5 and so 12. A repeated key with the same amount is ignored. A
     * repeated key with a different amount is logged, and the first amount is kept.
     */
    private void parsePricePoints(JsonObject currencyMap) {
        JsonArray pricePoints = currencyMap.getAsJsonArray("pricePoints");
        if (pricePoints == null) {
            _deps.log.logError(PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "APS misses pricePoints config");
            return;
        }

        for (JsonElement pricePointJson : pricePoints) {
            JsonObject pricePointObj = pricePointJson.getAsJsonObject();

            String keyPrice = pricePointObj.get("pricePoints").getAsString();
            int valAmount = pricePointObj.get("cpm").getAsBigDecimal().multiply(BigDecimal.valueOf(100)).intValue();
            Integer existingValue = _pricePoints.get(keyPrice);
            if (existingValue == null) {
                _pricePoints.put(keyPrice, valAmount);
            } else if (existingValue != valAmount) {
                _deps.log.logError(
                        PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                        String.format(
                                Locale.ENGLISH,
                                "APS has conflicting PricePoint definition. %s %d vs %s %d",
                                keyPrice, existingValue,
                                keyPrice, valAmount
                        )
                );
            }
        }
    }

    /**
     * Called with the configured base item. Returns null when the placement is unknown, when its
     * adType differs from the base, or when no fill is held.
     */
    @Nullable
    LineItem getLineItem(@NonNull LineItem base) {
        APSLineItem lineItem = _lineItems.get(base.getPlacementId());
        if (lineItem == null) {
            _deps.log.logError(PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR, "Unknown APS UUID " + base.getPlacementId());
            return null;
        }
        if (base.getAdType() != lineItem.getAdType()) {
            _deps.log.logError(
                    PluginNetwork.APS, ErrorCodes.PLUGIN_CONFIGURATION_ERROR,
                    String.format("APS UUID adType mismatch. %s vs %s", base.getAdType(), lineItem.getAdType())
            );
            return null;
        }

        // Being marked requested opts the placement into the refetch in onResume.
        lineItem.requested = true;

        // With no fill, a fetch starts only while the app is in the foreground, and this call
        // still returns null.
        if (lineItem.fillData == null) {
            if (_deps.lifecycle.isInForeground())
                fetchItem(lineItem);
            return null;
        }

        int cpm = lineItem.fillData.cpm;

        // The base JSON is deep-copied so the base item stays unchanged. The cpm (for example 150)
        // and "exact" precision are added, and the render map is stored as a Gson tree under
        // renderDataKey.
        JsonObject mopubData = base.toMoPubJson().deepCopy();
        mopubData.addProperty("cpm", cpm);
        mopubData.addProperty("precision", "exact");

        JsonObject adData = base.getSayMedJson().deepCopy();
        LineItem.appendCustomData(adData, renderDataKey, toJson(lineItem.fillData.renderMap));
        return new LineItem(base.getId(), base.getWaterfallId(),
                base.getAdType(), base.getNetwork(), base.getPlacementId(),
                cpm, mopubData.get("precision").getAsString(),
                adData, mopubData
        );
    }

    private JsonElement toJson(HashMap<String, Object> map) {
        return gson.toJsonTree(map);
    }

    /**
     * Reverses the storage done in getLineItem, turning the JSON tree under renderDataKey back
     * into the map given to the SDK's fetchAd. It is static, so the ad plugins can call it with
     * only the LineItem.
     */
    static Map<String, Object> getRenderMap(LineItem lineItem) {
        JsonElement json = lineItem.getExtra().get(renderDataKey);
        return gson.fromJson(json, mapTypeToken);
    }

    /**
     * Posted to _deps.handler. If the fill has already been cleared, the listener hears onExpired
     * at once. Otherwise it waits in _expirationListeners until ExpirationTimer fires.
     */
    void onLineItemLoaded(final LineItem lineItem, final ExpirationListener expirationListener) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem == null) return;

                if (apsLineItem.fillData == null)
                    expirationListener.onExpired();
                else
                    _expirationListeners.put(lineItem.getPlacementId(), expirationListener);
            }
        });
    }

    /**
     * Removes the expiry listener and drops the fill, so the pending ExpirationTimer finds a
     * different fillData and does nothing. No new request starts here.
     */
    void onLineItemShown(final LineItem lineItem) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                _expirationListeners.remove(lineItem.getPlacementId());

                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem == null) return;

                apsLineItem.fillData = null;
            }
        });
    }

    /**
     * Drops the fill and starts the next bid request right away, subject to the guards in
     * fetchItem.
     */
    void onLineItemConsumed(final LineItem lineItem) {
        _deps.handler.post(new Runnable() {
            @Override
            public void run() {
                APSLineItem apsLineItem = _lineItems.get(lineItem.getPlacementId());
                if (apsLineItem == null) return;

                apsLineItem.fillData = null;

                fetchItem(apsLineItem);
            }
        });
    }


    /**
     * Expires one specific FillData of one line item.
     */
    private final class ExpirationTimer extends AbstractRealTimer<Void> {

        private final APSLineItem _lineItem;
        private final FillData _fillData;

        ExpirationTimer(APSLineItem lineItem, FillData fillData, long delay) {
            super(APSAdService.this._deps, delay, null);
            this._lineItem = lineItem;
            this._fillData = fillData;
        }

        @Override
        protected void invokeActions() {
            // If the fill was shown, consumed or replaced since this timer started, the timer is
            // stale and does nothing.
            if (_lineItem.fillData != _fillData) {
                return;
            }
            // Expiry clears the fill, takes the placement's listener, and emits an expired event
            // before any refetch.
            _lineItem.fillData = null;

            ExpirationListener expirationListener = _expirationListeners.get(_lineItem.getUUID());
            _expirationListeners.remove(_lineItem.getUUID());

            _rtbListener.emitRtbExpired(_lineItem.placement);

            // A replacement is fetched only when a loaded plugin is waiting on this fill or the
            // app is in the foreground. Otherwise the placement stays empty until a later fetch.
            if ((expirationListener != null) || _deps.lifecycle.isInForeground()) {
                fetchItem(_lineItem);
            }

            // The listener hears onExpired after the new request has already been started.
            if (expirationListener != null) {
                expirationListener.onExpired();
            }
        }
    }

    private final class APSLineItem {

        /**
         * Not final, because parseLineItems replaces it with the result of withNewLineItem.
         */
        ClientRtbPlacement placement;

        /**
         * Set by getLineItem and never cleared. It gates the refetch in onResume.
         */
        boolean requested = false;
        /**
         * The current unshown bid, or null. It is cleared on show, on consume and on expiry.
         */
        FillData fillData;
        /**
         * One Runnable instance per item, so the removeCallbacks call in cancelDelay removes every
         * pending post of this retry.
         */
        private final Runnable _fetchDelay = new Runnable() {
            @Override
            public void run() {
                fetchItem(APSLineItem.this);
            }
        };

        APSLineItem(String placementId, AdType adType, String sid) {
            placement = new ClientRtbPlacement(placementId, PluginNetwork.APS, adType, sid);
        }

        String getUUID() {
            return placement.getPlacementId();
        }

        AdType getAdType() {
            return placement.getAdType();
        }

        void fetchDelayed(long delay) {
            _deps.handler.postDelayed(_fetchDelay, delay);
        }

        void cancelDelay() {
            _deps.handler.removeCallbacks(_fetchDelay);
        }

    }

    private static final class FillData {
        /**
         * The cpm in hundredths of the config cpm, taken from _pricePoints.
         */
        final int cpm;
        final HashMap<String, Object> renderMap;

        FillData(HashMap<String, Object> renderMap, int cpm) {
            this.cpm = cpm;
            this.renderMap = renderMap;
        }
    }

    /**
     * Told by APSAdService when a loaded fill has expired, so the plugin can report itemExpired.
     */
    interface ExpirationListener {
        void onExpired();
    }

}
