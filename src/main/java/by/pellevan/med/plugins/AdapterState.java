/*
 * Lifecycle states of a plugin adapter, with helpers that log to the server log when the current
 * state is not among the expected ones. Finished and Dismissed both count as finished. The banner
 * adapter ignores outcome callbacks once in either state.
 */
package by.pellevan.med.plugins;

import by.pellevan.med.LineItem;
import by.pellevan.med.log.ErrorCodes;
import by.pellevan.med.log.ServerLog;

import java.util.Arrays;

enum AdapterState {
    Idle,
    Fetch,
    Show,
    Finished,
    Dismissed;

    /**
     * Both loggers differ only in error code: ILLEGAL_STATE here, UNEXPECTED_STATE below.
     */
    void logIllegalState(LineItem lineItem, ServerLog log, String fromMethod, AdapterState... expected){
        logState(lineItem, log, fromMethod, ErrorCodes.ILLEGAL_STATE, expected);
    }

    void logUnexpectedState(LineItem lineItem, ServerLog log, String fromMethod, AdapterState... expected){
        logState(lineItem, log, fromMethod, ErrorCodes.UNEXPECTED_STATE, expected);
    }

    boolean isFinished(){
        return this==Finished || this==Dismissed;
    }

    /**
     * Returns silently on any match. With no expected states passed, it always logs. For example,
     * Idle checked against Fetch logs "expected [Fetch]" with the line item appended.
     */
    private void logState(LineItem lineItem, ServerLog log, String fromMethod, int errorCode, AdapterState... expected){
        for(AdapterState e: expected){
            if(this == e) return;
        }

        log.logError(lineItem, errorCode,
                String.format("AdapterState in method %s is %s, expected %s. %s",
                        fromMethod,
                        toString(),
                        Arrays.toString(expected),
                        lineItem.toString()));
    }
}
