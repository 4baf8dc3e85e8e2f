/*
 * Pairs a plugin network with its Gson JSON object. Both are fixed in the constructor and returned
 * as stored, with no parsing or checks.
 */
package by.pellevan.med.network;

import by.pellevan.med.PluginNetwork;

import com.google.gson.JsonObject;

public class PluginInitConfig {
    private final PluginNetwork _network;
    private final JsonObject _json;

    public PluginInitConfig(PluginNetwork network, JsonObject json) {
        _network = network;
        _json = json;
    }

    public PluginNetwork getPluginNetwork() {
        return _network;
    }

    public JsonObject getJson() {
        return _json;
    }
}
