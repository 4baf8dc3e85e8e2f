/*
 * Sends a method name with a JSON string body and yields a JsonObject asynchronously.
 */
package by.pellevan.med.network;

import by.pellevan.med.async.Future;

import com.google.gson.JsonObject;

public interface ServerBackend {
    Future<JsonObject> request(String method, String json);
}
