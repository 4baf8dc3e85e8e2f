/*
 * Client for the ad server's JSON endpoints: it builds request bodies, posts them through
 * ServerBackend instances and turns the replies into typed futures. Every body starts from
 * prepareRequest, which adds the app key and the player JSON. hello and getWaterfalls go through
 * queryBackends, which tries backends in order, then parse the reply, wrap errors and send them to
 * the server log. All other calls use only the first backend. The constructor picks the backend
 * list once, dev or prod, from Mode.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;
import by.pellevan.med.common.Registry;
import by.pellevan.med.config.Mode;
import by.pellevan.med.log.JsonReport;
import by.pellevan.med.log.ServerLog;
import by.pellevan.med.rtb.RtbAuctionFinishedStatus;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collections;
import java.util.List;

public final class MasterServer implements ServerInterface {

    /**
     * Consent change is treated as accepted when the reply contains a player object. Any failure
     * upstream is recovered to false, so callers get a boolean instead of an error.
     */
    static final class ParseGdprResponse extends Mapping<JsonObject, Boolean> {

        @Override
        public Result<Boolean> map(final JsonObject json) {
            return result(json.has("player"));
        }

        @Override
        public Result<Boolean> recover(final Exception e) {
            return result(false);
        }
    }

    /**
     * Any reply parsed as JSON counts as success; any failure becomes false.
     */
    static final class ParseRtbHelloResponse extends Mapping<JsonObject, Boolean> {

        @Override
        public Result<Boolean> map(final JsonObject json) {
            return result(true);
        }

        @Override
        public Result<Boolean> recover(final Exception e) {
            return result(false);
        }
    }

    private final RequestDataSource _clientData;
    /**
     * _report sends errors to the server log. _consoleReport is built without it and is used only
     * by sendReports.
     */
    private final ReportNetworkErrors _report;
    private final ReportNetworkErrors _consoleReport;
    private final ParseGdprResponse _parseGdprResponse;
    private final ParseRtbHelloResponse _parseRtbHelloResponse;
    private final HelloResponseParser _parseHelloResponse;
    private final WaterfallResponseParser _parseWaterfallResponse;
    private final Registry _registry;

    private final List<ServerBackend> _backends;
    private final WrapNetworkErrors _wrap = new WrapNetworkErrors();

    /**
     * The server address comes from a system property, with a built-in default. Only the dev
     * backend adds the test country header.
     */
    private static List<ServerBackend> createDevBackends(final Registry registry) {
        return Collections.<ServerBackend>singletonList(new OkHttpServer(System.getProperty("saymed.server", "https://devapi.adserver.example"), registry)
            .withTestCountry(Mode.getTestCountry()));
    }

    private static List<ServerBackend> createProdBackends(final Registry registry) {
        return Collections.<ServerBackend>singletonList(new OkHttpServer(System.getProperty("saymed.server", "https://api.adserver.example"), registry));
    }

    public MasterServer(RequestDataSource clientData, ServerLog serverLog, Registry reg) {
        _parseGdprResponse = new ParseGdprResponse();
        _parseRtbHelloResponse = new ParseRtbHelloResponse();
        _consoleReport = new ReportNetworkErrors();
        _clientData = clientData;
        _registry = reg;
        _report = new ReportNetworkErrors(serverLog);
        _parseHelloResponse = new HelloResponseParser(serverLog);
        _parseWaterfallResponse = new WaterfallResponseParser(serverLog);
        _backends = Mode.useDevServer()
            ? createDevBackends(reg)
            : createProdBackends(reg);
    }

    @Override
    public Future<HelloResponse> hello() {
        // The parser runs before the wrap step, so parse failures are wrapped too.
        final Future<HelloResponse> hello = queryBackends("app/hello", helloRequest(), 0, null)
            .then(_parseHelloResponse)
            .recover(_wrap.errors());
        // The reporter hangs off the returned future as a side branch. Its result is dropped, so
        // callers see the parsed or wrapped result unchanged.
        hello.then(_report.errors());

        return hello;
    }

    @Override
    public Future<WaterfallResponse> getWaterfalls(final List<WaterfallRequest> requests) {
        Future<WaterfallResponse> waterfallsBatch = queryBackends("app/waterfall/batch_get", waterfallRequests(requests), 0, null)
            .then(_parseWaterfallResponse)
            .recover(_wrap.errors());
        waterfallsBatch.then(_report.errors());

        return waterfallsBatch;
    }

    @Override
    public void sendReports(final List<JsonReport> reports) {
        String body = jsonReport(reports);
        // Fire-and-forget: there is no return value and no fallback backend.
        _backends.get(0).request("app/report/track", body).then(_consoleReport.errors());
    }

    @Override
    public Future<Boolean> changeGdprConsent(boolean accepted) {
        if (accepted) {
            return grantGdprConsent();
        }

        return revokeGdprConsent();
    }

    @Override
    public Future<Boolean> helloRtb(final JsonObject rtbJson) {
        final String requestJson = helloRtbRequest(rtbJson);
        // Errors are reported from the raw request before parsing. The returned future maps
        // success to true and failure to false.
        final Future<JsonObject> result = _backends.get(0).request("app/rtb/hello", requestJson);
        result.then(_report.errors());
        return result.then(_parseRtbHelloResponse);
    }

    @Override
    public void notifyRtbWinner(final String auctionId, final LineItem winner) {
        final String requestJson = rtbWinnerRequest(auctionId, winner);
        _backends.get(0).request("app/rtb/notify", requestJson).then(_report.errors());
    }

    @Override
    public void notifyRtbNoWinner(final String auctionId) {
        final String requestJson = rtbNoWinnerRequest(auctionId);
        _backends.get(0).request("app/rtb/notify", requestJson).then(_report.errors());
    }


    private Future<Boolean> grantGdprConsent() {
        String body = grantGdprConsentRequest();
        Future<JsonObject> result = _backends.get(0).request("app/grant_gdpr", body);
        result.then(_report.errors());

        return result.then(_parseGdprResponse);
    }

    private Future<Boolean> revokeGdprConsent() {
        String body = revokeGdprConsentRequest();
        Future<JsonObject> result = _backends.get(0).request("app/deny_gdpr", body);
        result.then(_report.errors());

        return result.then(_parseGdprResponse);
    }

    /**
     * With the single-entry lists built here, only index 0 is ever queried. An index past the end,
     * including index 0 of an empty list, throws at once instead of giving a rejected future.
     */
    private Future<JsonObject> queryBackends(final String point, final String body, final int index, final Exception firstError) {
        if (index >= _backends.size())
            throw new IllegalArgumentException("index >= _backends.size()");

        return _backends.get(index).request(point, body).recover(new Recovering<Exception, JsonObject>(Exception.class) {
            @Override
            public Result<JsonObject> recover(final Exception error) {
                int i = index + 1;
                // The first failure is kept through the chain. For example, if backend A fails
                // with e1 and backend B with e2, the caller gets e1.
                Exception reportedError = firstError != null ? firstError : error;
                // While offline, no further backends are tried and the current failure is
                // returned.
                if (i < _backends.size() && _registry.connectivity.isConnected()) {
                    return tailRec(queryBackends(point, body, i, reportedError));
                }

                return reject(reportedError);
            }
        });
    }

    /**
     * Requests go under "waterfalls" in list order; an empty list sends an empty array.
     */
    private String waterfallRequests(final List<WaterfallRequest> requests) {
        JsonObject request = prepareRequest();
        JsonArray requestsJson = new JsonArray();
        for (WaterfallRequest r: requests) {
            requestsJson.add(r.toJson());
        }
        request.add("waterfalls", requestsJson);
        return request.toString();
    }

    private String jsonReport(final List<JsonReport> reports) {
        JsonObject request = prepareRequest();
        JsonArray reportsJson = new JsonArray();
        for (JsonReport report: reports) {
            reportsJson.add(report.toJson());
        }
        request.add("reports", reportsJson);
        return request.toString();
    }

    /**
     * The bodies for hello, grant and deny are all the bare base request; only the endpoint tells
     * them apart.
     */
    private String helloRequest() {
        JsonObject request = prepareRequest();
        return request.toString();
    }

    private String grantGdprConsentRequest() {
        JsonObject request = prepareRequest();
        return request.toString();
    }

    private String revokeGdprConsentRequest() {
        JsonObject request = prepareRequest();
        return request.toString();
    }

    private String helloRtbRequest(final JsonObject rtbJson) {
        JsonObject request = prepareRequest();
        request.add("rtb", rtbJson);
        return request.toString();
    }

    private String rtbWinnerRequest(final String auctionId, final LineItem winner) {
        JsonObject request = prepareRequest();

        JsonObject rtbAuctionJson = new JsonObject();
        rtbAuctionJson.addProperty("sid", auctionId);
        // The winner notice sends the Completed status with the winning line item's id and CPM.
        // The no-winner notice below sends only the id and the NoAdsLoaded status.
        rtbAuctionJson.addProperty("status", RtbAuctionFinishedStatus.Completed.getCode());
        rtbAuctionJson.addProperty("winLineItemSid", winner.getId());
        rtbAuctionJson.addProperty("winCPM", winner.getCpm());

        request.add("rtbAuction", rtbAuctionJson);
        return request.toString();
    }

    private String rtbNoWinnerRequest(final String auctionId) {
        JsonObject request = prepareRequest();

        JsonObject rtbAuctionJson = new JsonObject();
        rtbAuctionJson.addProperty("sid", auctionId);
        rtbAuctionJson.addProperty("status", RtbAuctionFinishedStatus.NoAdsLoaded.getCode());

        request.add("rtbAuction", rtbAuctionJson);
        return request.toString();
    }

    /**
     * A new object is built on each call, so callers can add members freely. The player JSON is
     * rebuilt from the current client data every time.
     */
    private JsonObject prepareRequest() {
        JsonObject request = new JsonObject();

        JsonObject player = _clientData.getPlayer().toJson();

        request.addProperty("appKey", _clientData.getAppKey());
        request.add("player", player);

        return request;
    }
}
