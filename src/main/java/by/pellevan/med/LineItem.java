/*
 * Holds one waterfall entry: ad format, network, placement, price and the sayMed and moPub JSON it
 * came from, plus an optional RTB order whose ad markup makes it an RTB item. fromJsonUnsafe
 * parses server JSON into one of the two main constructors. nil builds a placeholder whose id is
 * the marker that isNil checks. Both main constructors write the waterfall id into the sayMed
 * object they receive. toMoPubJson later nests that object inside a copy of the moPub object.
 */
package by.pellevan.med;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import by.pellevan.med.log.ConsoleLog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class LineItem {
    private final PluginNetwork _network;
    private final AdType _adType;
    private final String _placementId;
    private final String _id;
    private final String _waterfallId;

    /**
     * Mutated by the constructors, which add waterfallSid; getExtra reads its customData member.
     */
    private final JsonObject _sayMedJson;
    private final JsonObject _mopubJson;

    /**
     * Non-null only for items built by the RTB constructor or copied from one, which is what
     * isRtbLineItem tests.
     */
    @Nullable
    private final String _adm;
    @Nullable
    private final JsonObject _rtbOrder;

    private final int _cpm;
    private final String _cpmPrecision;

    private static final String nilPrecision = "publisher_defined";
    private static final String nilValue = "<nil>";
    /**
     * Every text field holds the nil marker, cpm is 0 and precision is publisher-defined. Only
     * adunit_format follows the real type, so Rewarded gives rewarded_video.
     */
    private static JsonObject nilMoPubJson(AdType adType) {
        JsonObject jo = new JsonObject();
        jo.addProperty("say_waterfall_sid", nilValue);
        jo.addProperty("adunit_format", adType.toMoPubString());
        jo.addProperty("placement_id", nilValue);
        jo.addProperty("network_name", nilValue);
        jo.addProperty("cpm", 0);
        jo.addProperty("precision", nilPrecision);
        jo.addProperty("class", nilValue);
        return jo;
    }

    private static JsonObject nilSayMedJson(AdType adType){
        JsonObject jo = new JsonObject();
        jo.addProperty("sid", nilValue);
        jo.addProperty("adType", adType.getValue());
        jo.addProperty("networkId", 0);
        jo.addProperty("placementId", nilValue);
        return jo;
    }

    /**
     * Network code 0 has no constant, so valueOf creates an unnamed network. The id and waterfall
     * id are both the nil marker, and there is no RTB order.
     */
    public static LineItem nil(AdType adType) {
        return new LineItem(nilValue, nilValue, adType, PluginNetwork.valueOf(0),
                            nilValue, 0,
                            nilPrecision, nilSayMedJson(adType), nilMoPubJson(adType));
    }

    private static final String customDataKey= "customData";

    /**
     * Creates the customData object when it is absent, and replaces it when the existing value is
     * not an object. A duplicate key only logs a warning, and the new value then overwrites the
     * old one.
     */
    public static void appendCustomData(JsonObject lineItemJson,
                                        String key,
                                        JsonElement value) {
        JsonElement ce = lineItemJson.get(customDataKey);
        JsonObject customData = (ce instanceof JsonObject) ? (JsonObject) ce : null;
        if (customData == null) {
            customData = new JsonObject();
            lineItemJson.add(customDataKey, customData);
        }
        if (customData.has(key)) {
            ConsoleLog.log(LogLevel.Warning, "Line item custom data already has key " + key);
        }
        customData.add(key, value);
    }

    /**
     * Compares the id with the nil marker, so a real item whose sid equals the marker also counts
     * as nil.
     */
    public static boolean isNil(LineItem lineItem) {
        return lineItem.getId().equals(nilValue);
    }

    /**
     * Throws on a missing section or field, a wrong JSON type, or an adType code that valueOf
     * cannot map. An rtbOrder that is an object must carry a non-null adm, otherwise the whole
     * JSON is quoted in the exception. Any other rtbOrder, including JSON null, gives a non-RTB
     * item.
     */
    public static LineItem fromJsonUnsafe(JsonObject lineItemJson, String waterfallSid) throws Exception {
        JsonObject sayMed = lineItemJson.getAsJsonObject("sayMed");
        JsonObject moPub = lineItemJson.getAsJsonObject("moPub");
        JsonElement rtbOrder = lineItemJson.get("rtbOrder");

        String lineItemSid = sayMed.get("sid").getAsString();
        AdType adType = AdType.valueOf(sayMed.get("adType").getAsInt());
        if (adType == null)
           throw new NullPointerException("adType == null");
        int networkId = sayMed.get("networkId").getAsInt();
        String placementId = sayMed.get("placementId").getAsString();

        int cpm = moPub.get("cpm").getAsInt();
        String cpmPrecision = moPub.get("precision").getAsString();

        if (rtbOrder != null && rtbOrder.isJsonObject()) {
            JsonObject jsonObject = rtbOrder.getAsJsonObject();
            JsonElement admElement = jsonObject.get("adm");
            String adm = admElement == null || admElement.isJsonNull() ? null : admElement.getAsString();
            if (adm == null) {
                throw new Exception("Null adm in " + lineItemJson.toString());
            }

            return new LineItem(
                    lineItemSid, waterfallSid, adType, PluginNetwork.valueOf(networkId),
                    placementId,
                    cpm, cpmPrecision,
                    adm, sayMed, moPub, jsonObject
            );
        } else {
            return new LineItem(lineItemSid, waterfallSid, adType, PluginNetwork.valueOf(networkId),
                                placementId,
                                cpm, cpmPrecision,
                                sayMed, moPub);
        }
    }

    public LineItem(String lineItemSid,
                    String waterfallSid,
                    AdType adType,
                    PluginNetwork network,
                    String placementId,
                    int cpm,
                    String cpmPrecision,
                    JsonObject sayMed,
                    JsonObject moPub) {
        _id = lineItemSid;
        _adType = adType;
        _network = network;
        _placementId = placementId;
        _waterfallId = waterfallSid;
        _sayMedJson = sayMed;
        _mopubJson = moPub;
        _cpm = cpm;
        _cpmPrecision = cpmPrecision;
        _rtbOrder = null;
        _adm = null;

        // Writes into the caller's sayMed object in place.
        _sayMedJson.addProperty("waterfallSid", waterfallSid);
    }

    public LineItem(String lineItemSid,
                    String waterfallSid,
                    AdType adType,
                    PluginNetwork network,
                    String placementId,
                    int cpm,
                    String cpmPrecision,
                    @NonNull String adm,
                    JsonObject sayMed,
                    JsonObject moPub,
                    @NonNull JsonObject rtbOrder) {
        _id = lineItemSid;
        _adType = adType;
        _network = network;
        _placementId = placementId;
        _waterfallId = waterfallSid;
        _adm = adm;
        _sayMedJson = sayMed;
        _mopubJson = moPub;
        _rtbOrder = rtbOrder;
        _cpm = cpm;
        _cpmPrecision = cpmPrecision;

        _sayMedJson.addProperty("waterfallSid", waterfallSid);
    }

    /**
     * Shallow copy that shares both JSON objects and the RTB order with the source item.
     */
    public LineItem(LineItem lineItem) {
        this._id = lineItem._id;
        this._adType = lineItem._adType;
        this._network = lineItem._network;
        this._placementId = lineItem._placementId;
        this._waterfallId = lineItem._waterfallId;
        this._sayMedJson = lineItem._sayMedJson;
        this._mopubJson = lineItem._mopubJson;
        this._adm = lineItem._adm;
        this._rtbOrder = lineItem._rtbOrder;
        this._cpm = lineItem._cpm;
        this._cpmPrecision = lineItem._cpmPrecision;
    }

    public AdType getAdType() {
        return _adType;
    }

    public PluginNetwork getNetwork() {
        return _network;
    }

    public String getPlacementId() {
        return _placementId;
    }

    public static final String exactPrecision = "exact";

    public String getId() { return _id; }

    public String getWaterfallId() {
        return _waterfallId;
    }

    public boolean isRtbLineItem() {
        return _adm != null;
    }

    public @Nullable String getAdm() {
        return _adm;
    }

    /**
     * Returns a fresh empty object when customData is absent. Gson's getAsJsonObject throws
     * ClassCastException if customData is not an object.
     */
    public @NonNull JsonObject getExtra() {
        JsonObject customData = _sayMedJson.getAsJsonObject(customDataKey);
        return customData != null ? customData : new JsonObject();
    }

    @Override
    public @NonNull String toString() {
        String rtb = isRtbLineItem() ? " rtb" : "";
        // Example: an RTB banner on network 1 prints as "LineItem rtb Banner (admob <placement>)
        // <id> of waterfall <sid>".
        return String.format("LineItem%s %s (%s %s) %s of waterfall %s", rtb, _adType.toString(), _network.toString(), _placementId, _id, _waterfallId);
    }

    /**
     * The copy keeps the stored moPub object free of the sayMed member. If deepCopy throws
     * IllegalAccessError, the stored object itself gets the member. sayMed is nested by reference.
     */
    public JsonObject toMoPubJson() {
        JsonObject result = _mopubJson;
        try {
            result = result.deepCopy();
        } catch (IllegalAccessError e) {
            // Fall back to the original object.
        }
        result.add("sayMed", _sayMedJson);
        return result;
    }

    public JsonObject getSayMedJson() { return _sayMedJson; }

    public int getCpm() {
        return _cpm;
    }

    public String getCpmPrecision() {
        return _cpmPrecision;
    }
}
