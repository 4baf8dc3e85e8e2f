/*
 * Holds the parsed reply of the hello call in final fields: player settings, the player JSON they
 * came from, the network plugin configs, and the downstream config both parsed and raw.
 * HelloResponseParser fills it, and the getters return the stored references.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.config.DownstreamConfig;

import com.google.gson.JsonObject;

import java.util.List;

public class HelloResponse {

    private final PlayerResponse _playerResponse;
    private final JsonObject _playerJson;
    private final List<PluginInitConfig> _networks;
    private final DownstreamConfig _downstreamConfig;
    /**
     * Null when the reply had no configs entry or a JSON-null one. In that case the parsed config
     * is DownstreamConfig.Nil, not null.
     */
    @Nullable
    private final JsonObject _configJson;

    public HelloResponse(
        final PlayerResponse playerResponse,
        final JsonObject playerJson,
        final List<PluginInitConfig> networks,
        final DownstreamConfig downstreamConfig,
        @Nullable final JsonObject configJson
    ) {
        _playerResponse = playerResponse;
        _playerJson = playerJson;
        _networks = networks;
        _downstreamConfig = downstreamConfig;
        _configJson = configJson;
    }

    public List<PluginInitConfig> getNetworks() {
        return _networks;
    }

    public PlayerResponse getPlayerResponse() {
        return _playerResponse;
    }

    public DownstreamConfig getDownStreamConfig() {
        return _downstreamConfig;
    }

    public JsonObject getPlayerJson() {
        return _playerJson;
    }

    /**
     * Unlike getDownStreamConfig, this can return null, so callers must check it.
     */
    @Nullable
    public JsonObject getDownStreamConfigJson() {
        return _configJson;
    }
}
