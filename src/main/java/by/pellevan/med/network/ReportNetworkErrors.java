/*
 * Final async step that discards the chain's value and logs failures that are not plain network
 * errors. It logs to the server log when one was given and to the console otherwise.
 */
package by.pellevan.med.network;

import androidx.annotation.Nullable;

import by.pellevan.med.LogLevel;
import by.pellevan.med.async.Mapping;
import by.pellevan.med.async.Result;
import by.pellevan.med.log.ConsoleLog;
import by.pellevan.med.log.ServerLog;

public class ReportNetworkErrors extends Mapping<Object,Void> {
    @Nullable
    private final ServerLog _serverLog;

    public ReportNetworkErrors(ServerLog log) {
        _serverLog = log;
    }


    public ReportNetworkErrors() {
        _serverLog = null;
    }

    @Override
    public Result<Void> map(Object from) throws Exception {
        return result();
    }

    /**
     * A plain NetworkException is dropped silently, while UnexpectedNetworkException and any
     * non-network exception are logged. Either way the error is swallowed and an empty result is
     * returned.
     */
    @Override
    public Result<Void> recover(Exception error) {
        if(error instanceof UnexpectedNetworkException || !(error instanceof NetworkException)){
            if(_serverLog == null) {
                ConsoleLog.log(LogLevel.Error, "", error);
            } else {
                _serverLog.logException(error, "ReportNetworkErrors");
            }
        }
        return result();
    }

    /**
     * Unchecked cast so one instance can end chains of any input type. This works because map
     * ignores its argument.
     */
    @SuppressWarnings("unchecked")
    public <E> Mapping<E,Void> errors(){
        return (Mapping<E, Void>) this;
    }
}
