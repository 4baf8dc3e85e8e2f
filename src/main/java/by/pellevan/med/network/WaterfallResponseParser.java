/*
 * Async Mapping step that turns the server's waterfall JSON into a WaterfallResponse. Each element
 * of the results array is parsed on its own. An element that fails to parse, or throws, is logged
 * to the server log and skipped. One bad waterfall therefore does not drop the others, and the
 * result still succeeds when every element is skipped.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.mediation.WaterfallData;
import by.pellevan.med.mediation.WaterfallLoader;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class WaterfallResponseParser extends Mapping<JsonObject,WaterfallResponse> {
    private final ServerLog _serverLog;

    public WaterfallResponseParser(ServerLog log) {
        _serverLog = log;
    }

    @Override
    public Result<WaterfallResponse> map(JsonObject json) {
        List<WaterfallResponse.ParsedWaterfall> waterfalls = new ArrayList<>();

        // Only per-element errors are caught below. An absent or non-array results key throws
        // here, outside that handling.
        JsonArray jsonWaterfalls = json.getAsJsonArray("results");
        for(JsonElement el: jsonWaterfalls) {
            try {
                JsonObject jsonWaterfall = el.getAsJsonObject();
                JsonElement e = jsonWaterfall.get("rtbAuctionId");
                String rtbAuctionId = e==null?null:e.getAsString();
                // An empty auction id counts as none. For example, "rtbAuctionId":"" becomes null,
                // which disallows RTB line items below and stores null in ParsedWaterfall.
                if(rtbAuctionId != null && rtbAuctionId.isEmpty() ) rtbAuctionId = null;

                WaterfallData waterfall = WaterfallData.fromJsonUnsafe(
                        jsonWaterfall,
                        new WaterfallLoader(_serverLog) {
                            @Override
                            public boolean consumeLineItem(LineItem lineItem) {
                                if(!allowRtbLineItems() && lineItem.isRtbLineItem())
                                    _serverLog.logError(ErrorCodes.INVALID_SERVER_DATA,
                                            String.format("Rtb line item %s in waterfall without auctionId", lineItem.toString()));
                                return super.consumeLineItem(lineItem);
                            }
                        }.allowRtbLineItems(rtbAuctionId!=null));
                // A null from fromJsonUnsafe means the waterfall could not be parsed. It is logged
                // together with its JSON and left out of the response.
                if(waterfall ==null) {
                    _serverLog.logError(ErrorCodes.INVALID_SERVER_DATA, "Can't parse waterfall\n" + jsonWaterfall.toString());
                    continue;
                }

                waterfalls.add(new WaterfallResponse.ParsedWaterfall(waterfall, rtbAuctionId, jsonWaterfall));
            } catch (Exception e) {
                _serverLog.logException(e, "WaterfallResponseParser");
            }
        }

        return result(new WaterfallResponse(waterfalls));
    }
}
