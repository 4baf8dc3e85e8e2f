/*
 * Server calls used by mediation: the hello handshake, batched waterfall fetches, RTB hello and
 * winner notices, report upload and GDPR consent changes. The void calls give callers no
 * completion signal.
 */
package by.pellevan.med.network;

import by.pellevan.med.LineItem;
import by.pellevan.med.async.Future;
import by.pellevan.med.log.JsonReport;

import com.google.gson.JsonObject;

import java.util.List;

public interface ServerInterface {
    Future<HelloResponse> hello();
    Future<WaterfallResponse> getWaterfalls(List<WaterfallRequest> requests);

    Future<Boolean> helloRtb(JsonObject request);
    void notifyRtbWinner(String rtbAuctionId, LineItem lineItem);
    void notifyRtbNoWinner(String rtbAuctionId);

    void sendReports(List<JsonReport> reports);

    Future<Boolean> changeGdprConsent(boolean hasConsent);
}
