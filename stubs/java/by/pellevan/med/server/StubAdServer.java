// Stand-in for the SayMed ad server (app/hello, app/waterfall/batch_get, ...) on 127.0.0.1, so that the SDK runs here; not the real server.
package by.pellevan.med.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers from a data object: {"player": {...}, "networks": [...], "configs": {...}, "waterfalls": {"sid": {...}}}.
 * What it received is kept in the public fields below.
 */
public final class StubAdServer {

    private static final int GRANTED = 10;
    private static final int DENIED = 20;

    /** Requests received, by endpoint (e.g. "app/hello"), unknown paths included. */
    public final Map<String, Integer> requestCounts = new ConcurrentHashMap<>();
    /** The last request body received, by endpoint. */
    public final Map<String, JsonObject> lastRequests = new ConcurrentHashMap<>();
    /** Every element of "reports" sent to app/report/track. */
    public final List<JsonObject> reports = new CopyOnWriteArrayList<>();
    /** The "rtb" object of each app/rtb/hello. */
    public final List<JsonObject> rtbTokens = new CopyOnWriteArrayList<>();
    /** The "rtbAuction" object of each app/rtb/notify. */
    public final List<JsonObject> rtbNotifies = new CopyOnWriteArrayList<>();
    /** Each grant/deny as {"idfv", "gdprConsent" (10 Granted, 20 Denied), "gdprConsentTs"}. */
    public final List<JsonObject> gdprChanges = new CopyOnWriteArrayList<>();

    private final JsonObject _data;
    private final Map<String, JsonObject> _consents = new ConcurrentHashMap<>();
    private HttpServer _http;

    public StubAdServer(JsonObject data) {
        _data = data;
    }

    public StubAdServer(String dataFile) throws IOException {
        this(new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public StubAdServer start() throws IOException {
        _http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        _http.start();
        return this;
    }

    /** The base URL to give the SDK (system property saymed.server). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + _http.getAddress().getPort();
    }

    public int getRequestCount(String endpoint) {
        Integer count = requestCounts.get(endpoint);
        return count == null ? 0 : count;
    }

    public void stop() {
        if (_http != null) {
            _http.stop(0);
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        JsonObject request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = new JsonParser().parse(reader);
            request = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
        lastRequests.put(endpoint, request);
        requestCounts.merge(endpoint, 1, Integer::sum);  // after the body is kept, so a counted request can be read

        JsonObject reply = new JsonObject();
        switch (endpoint) {
            case "app/hello":
                reply.add("player", player(request));
                reply.add("networks", _data.has("networks") ? _data.get("networks") : new JsonArray());
                if (_data.has("configs")) {
                    reply.add("configs", _data.get("configs"));
                }
                break;
            case "app/waterfall/batch_get":
                reply.add("results", waterfalls(request));
                break;
            case "app/grant_gdpr":
            case "app/deny_gdpr":
                recordConsent(request, endpoint.equals("app/grant_gdpr") ? GRANTED : DENIED);
                reply.add("player", player(request));
                break;
            case "app/report/track":
                if (request.has("reports")) {
                    for (JsonElement report : request.getAsJsonArray("reports")) {
                        reports.add(report.getAsJsonObject());
                    }
                }
                break;
            case "app/rtb/hello":
                rtbTokens.add(request.has("rtb") ? request.getAsJsonObject("rtb") : new JsonObject());
                break;
            case "app/rtb/notify":
                rtbNotifies.add(request.has("rtbAuction") ? request.getAsJsonObject("rtbAuction") : new JsonObject());
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JsonObject player(JsonObject request) {
        JsonObject player = _data.has("player") ? _data.getAsJsonObject("player").deepCopy() : new JsonObject();
        JsonObject consent = _consents.get(idfv(request));
        if (consent != null) {
            player.add("gdprConsent", consent.get("gdprConsent"));
            player.add("gdprConsentTs", consent.get("gdprConsentTs"));
        }
        return player;
    }

    private JsonArray waterfalls(JsonObject request) {
        JsonArray results = new JsonArray();
        JsonObject known = _data.has("waterfalls") ? _data.getAsJsonObject("waterfalls") : new JsonObject();
        if (!request.has("waterfalls")) {
            return results;
        }
        for (JsonElement asked : request.getAsJsonArray("waterfalls")) {
            String sid = asked.getAsJsonObject().get("sid").getAsString();
            if (known.has(sid)) {
                JsonObject result = known.getAsJsonObject(sid).deepCopy();
                result.addProperty("waterfallSid", sid);
                results.add(result);
            }
        }
        return results;
    }

    private void recordConsent(JsonObject request, int consent) {
        JsonObject player = request.has("player") ? request.getAsJsonObject("player") : new JsonObject();
        JsonObject change = new JsonObject();
        change.addProperty("idfv", idfv(request));
        change.addProperty("gdprConsent", consent);
        change.addProperty("gdprConsentTs", player.has("gdprConsentTs") ? player.get("gdprConsentTs").getAsLong() : 0L);
        _consents.put(idfv(request), change);
        gdprChanges.add(change);
    }

    private static String idfv(JsonObject request) {
        JsonObject player = request.has("player") ? request.getAsJsonObject("player") : null;
        return player != null && player.has("idfv") && !player.get("idfv").isJsonNull() ? player.get("idfv").getAsString() : "";
    }
}
