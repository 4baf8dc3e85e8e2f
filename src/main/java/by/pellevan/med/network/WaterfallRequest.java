/*
 * Describes one waterfall to request from the server and serializes it to JSON. The three static
 * factories produce the only allowed shapes: initial, refresh and failed.
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

public class WaterfallRequest {
    private final String _id;
    private final String _latestLineItemId;
    private final boolean _isFailed;

    /**
     * First request for a waterfall: no latest item and not failed, so toJson emits only sid.
     */
    @SuppressWarnings("SameParameterValue")
    public static WaterfallRequest initial(@NonNull String waterfallId){
        return new WaterfallRequest(waterfallId, null, false);
    }

    /**
     * Carries the id of the newest line item the client holds. A null latestId gives the same JSON
     * as initial.
     */
    public static WaterfallRequest refresh(@NonNull String waterfallId, String latestId) {
        return new WaterfallRequest(waterfallId, latestId, false);
    }

    /**
     * Marks the waterfall as failed and carries no latest item.
     */
    public static WaterfallRequest failed(@NonNull String waterfallId) {
        return new WaterfallRequest(waterfallId, null, true);
    }

    private WaterfallRequest(String id, String latestLineItemId, boolean isFailed) {
        _id = id;
        _latestLineItemId = latestLineItemId;
        _isFailed = isFailed;
    }

    public String getWaterfallId() {
        return _id;
    }

    @Nullable
    public String getLatestLineItemId() {
        return _latestLineItemId;
    }

    public boolean isFailed() {
        return _isFailed;
    }

    /**
     * Optional keys are omitted rather than written as false or null. For example, failed("w1")
     * gives {"sid":"w1","isFailed":true}, and refresh("w1","x") gives
     * {"sid":"w1","latestLineItemSid":"x"}.
     */
    public JsonObject toJson() {
        JsonObject object = new JsonObject();
        object.addProperty("sid", _id);
        if(_isFailed) object.addProperty("isFailed", true);
        if(_latestLineItemId != null) object.addProperty("latestLineItemSid", _latestLineItemId);
        return object;
    }
}
