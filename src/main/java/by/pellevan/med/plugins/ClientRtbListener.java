/*
 * Callbacks reporting client-side RTB events for a placement: an attempt, readiness with a bid,
 * no-fill, error or expiry.
 */
package by.pellevan.med.plugins;

public interface ClientRtbListener {
    void emitRtbAttempt(ClientRtbPlacement rtbPlacement);

    void emitRtbReady(ClientRtbPlacement rtbPlacement, int bid);
    void emitRtbNoFill(ClientRtbPlacement rtbPlacement);
    void emitRtbError(ClientRtbPlacement rtbPlacement, int errorCode, String errorMessage);
    void emitRtbExpired(ClientRtbPlacement rtbPlacement);
}
