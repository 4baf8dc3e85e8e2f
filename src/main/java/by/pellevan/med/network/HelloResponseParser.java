/*
 * Turns the hello reply JSON into a HelloResponse as a Mapping step in the async chain. It reads
 * the player object, the networks array and an optional configs object. Player settings are built
 * through PlayerResponse.Builder, and each network entry becomes a PluginInitConfig keyed by its
 * networkId.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.PluginNetwork;
import by.pellevan.med.UserGdprConsent;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.config.DownstreamConfig;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.ServerLog;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class HelloResponseParser extends Mapping<JsonObject, HelloResponse> {

    private final ServerLog _serverLog;

    public HelloResponseParser(ServerLog serverLog) {
        _serverLog = serverLog;
    }

    @Override
    public Result<HelloResponse> map(JsonObject json) {
        // player and networks must be present; only configs has a path for a missing value.
        JsonObject playerJson = json.getAsJsonObject("player");
        JsonArray networksJson = json.getAsJsonArray("networks");
        @Nullable JsonObject downstreamConfigJson;
        {
            final JsonElement configJsonElement = json.get("configs");
            // A missing configs member and "configs": null both give null, so the two replies are
            // handled the same way.
            downstreamConfigJson = configJsonElement == null || configJsonElement.isJsonNull()
                ? null
                : configJsonElement.getAsJsonObject();
        }

        PlayerResponse.Builder builder = playerBuilder(playerJson);
        // Consent is set only when both keys exist; a reply that has one without the other sets
        // neither.
        if (playerJson.has("gdprConsent") && playerJson.has("gdprConsentTs")) {
            builder.withGdprConsent(
                UserGdprConsent.valueOf(playerJson.get("gdprConsent").getAsInt()),
                playerJson.get("gdprConsentTs").getAsLong()
            );
        }

        if (playerJson.has("country")) {
            builder.withCountry(playerJson.get("country").getAsString());
        }

        List<PluginInitConfig> networks = new ArrayList<>();
        for (JsonElement e : networksJson) {
            JsonObject o = e.getAsJsonObject();
            // Each network entry needs an integer networkId. The whole entry object is passed on
            // as that network's init config.
            int networkId = o.get("networkId").getAsInt();
            networks.add(new PluginInitConfig(PluginNetwork.valueOf(networkId), o));
        }

        @Nullable DownstreamConfig downstreamConfig = null;

        if (downstreamConfigJson != null) {
            downstreamConfig = DownstreamConfig.fromJson(downstreamConfigJson, _serverLog);
        }

        // If there is no configs object, or fromJson returns null, the fallback is Nil, so
        // HelloResponse always gets a non-null parsed config. The raw JSON is still passed on as
        // it was.
        if (downstreamConfig == null) {
            downstreamConfig = DownstreamConfig.Nil;
        }

        return result(new HelloResponse(
            builder.build(),
            playerJson,
            networks,
            downstreamConfig,
            downstreamConfigJson
        ));
    }

    private static PlayerResponse.Builder playerBuilder(final JsonObject playerJson) {
        final Boolean forceGdprApplicable = Mode.forceGdprApplicable();

        // A non-null forced value from Mode overrides the server. Without one,
        // player.isGdprApplicable must be present.
        if (forceGdprApplicable == null) {
            return new PlayerResponse.Builder(playerJson.get("isGdprApplicable").getAsBoolean());
        } else {
            return new PlayerResponse.Builder(forceGdprApplicable);
        }
    }
}
