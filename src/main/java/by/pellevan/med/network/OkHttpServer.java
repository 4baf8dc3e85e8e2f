/*
 * ServerBackend that posts JSON bodies over HTTP/1.1 with OkHttp and returns parsed JSON objects
 * through futures. send queues the call and settles a HandlerPromise bound to the registry handler
 * from OkHttp's callback. request then chains ResponseToJson, which rejects non-200 codes and
 * missing bodies and parses the body with Gson. Each instance has its own client with 10-second
 * connect, write and read timeouts.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.async.Future;
import by.pellevan.med.async.HandlerPromise;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpServer implements ServerBackend {

    private class ResponseToJson extends Mapping<Response, JsonObject> {

        @Override
        public Result<JsonObject> map(Response response) {
            // Only exactly 200 passes; 204 and other 2xx codes are rejected as well. The error
            // body is read into the exception message.
            if (response.code() != 200) {
                return reject(new BadResponseCodeException(response.request().url().toString(), response.code(), getFinalErrorBody(response)));
            }

            if (response.body() == null) {
                return reject(new EmptyBodyException(response.request().url().toString()));
            }

            try {
                // Only JsonIOException is turned into an expected network error here. Other
                // exceptions from parsing or getAsJsonObject are not caught and leave this method.
                return result(parser.parse(response.body().charStream()).getAsJsonObject());
            } catch (JsonIOException e) {
                return reject(new ExpectedNetworkException(e));
            } finally {
                // The finally block closes the body on every parse path, success or failure. A
                // failed close is only logged, so it cannot replace the result.
                try {
                    response.body().close();
                } catch (Exception e) {
                    _registry.serverLog.logException(e, "OkHttpServer.ResponseToJson");
                }
            }
        }
    }

    private static final int DEFAULT_TIMEOUT_SEC = 10;
    private static final MediaType JSON =
        MediaType.get("application/json; charset=utf-8");
    private static final JsonParser parser = new JsonParser();

    private final String _serverAddress;
    private final OkHttpClient _httpClient;
    private final ResponseToJson toJson;
    private final Registry _registry;
    /**
     * Null or empty means no country header is sent.
     */
    private String _testCountry = null;

    public OkHttpServer(final String serverAddress, Registry registry) {
        toJson = new ResponseToJson();
        _serverAddress = serverAddress;
        _registry = registry;
        _httpClient = getClientBuilder().build();
    }

    /**
     * Returns this so it can be chained at construction, before any request is sent.
     */
    public OkHttpServer withTestCountry(final String testCountry) {
        _testCountry = testCountry;

        return this;
    }

    private Future<Response> send(String point, String body) {
        // The URL is the address, a slash and the endpoint; for example, address A and point
        // "app/hello" give "A/app/hello".
        Request.Builder builder = new Request.Builder().url(_serverAddress + "/" + point).post(RequestBody.create(JSON, body));
        if (_testCountry != null && !_testCountry.isEmpty())
            builder.addHeader("X-Client-Country", _testCountry);

        final HandlerPromise<Response> promise = new HandlerPromise<Response>(_registry.handler);

        _httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Exceptions from settling the promise are logged here so they do not escape into
                // OkHttp's callback.
                try {
                    promise.reject(new ExpectedNetworkException(e));
                } catch (Exception ee) {
                    _registry.serverLog.logException(ee, "OkHttpServer.send.onFailure");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    promise.resolve(response);
                } catch (Exception e) {
                    _registry.serverLog.logException(e, "OkHttpServer.send.onResponse");
                }
            }
        });

        return promise.getFuture();
    }

    public Future<JsonObject> request(String point, String body) {
        return send(point, body).then(toJson);
    }

    @Nullable
    private static String getFinalErrorBody(final Response response) {
        // Reads the whole error body as a string for the exception message. A read failure gives
        // null, and the message then leaves out the body.
        if (response.body() == null) return null;

        try {
            return response.body().string();
        } catch (final Exception e) {
            return null;
        }
    }

    private static OkHttpClient.Builder getClientBuilder() {
        return new OkHttpClient.Builder()
            .protocols(Collections.singletonList(Protocol.HTTP_1_1))
            .connectTimeout(DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .writeTimeout(DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS)
            .readTimeout(DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS);
    }
}
