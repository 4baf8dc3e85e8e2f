/*
 * Result of a waterfall fetch: a list of parsed waterfalls. Each entry keeps the parsed
 * WaterfallData, an optional RTB auction id, and the raw JSON it came from, tagged with the
 * waterfall's id. The list is stored as given and returned directly rather than copied.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.mediation.WaterfallData;

import com.google.gson.JsonObject;

import java.util.List;

public class WaterfallResponse {
    private final List<ParsedWaterfall> _waterfalls;

    public WaterfallResponse(List<ParsedWaterfall> waterfalls) {
        _waterfalls = waterfalls;
    }

    public List<ParsedWaterfall> getWaterfalls() {
        return _waterfalls;
    }

    /**
     * The auction id is null when the server gave no auction id or an empty one.
     */
    public static class ParsedWaterfall {
        private final WaterfallData _waterfall;
        @Nullable
        private final String _auctionId;
        private final WaterfallJson _json;

        public ParsedWaterfall(WaterfallData waterfall, @Nullable String auctionId, JsonObject json) {
            _waterfall = waterfall;
            _auctionId = auctionId;
            // The tag id is read from the parsed waterfall, so waterfall must not be null here.
            // The JSON object is kept as the same reference that was passed in.
            _json = new WaterfallJson(waterfall.getId(), json);
        }

        public WaterfallData getWaterfall() {
            return _waterfall;
        }

        public WaterfallJson getJson() {
            return _json;
        }

        @Nullable
        public String getAuctionId() {
            return _auctionId;
        }
    }

    /**
     * Raw waterfall JSON paired with the id of the waterfall it describes.
     */
    public static class WaterfallJson {
        private final String _waterfallId;
        private final JsonObject _original;

        public WaterfallJson(String waterfallId, JsonObject original) {
            _waterfallId = waterfallId;
            _original = original;
        }

        public String getWaterfallId() {
            return _waterfallId;
        }

        public JsonObject getJson() {
            return _original;
        }
    }
}
