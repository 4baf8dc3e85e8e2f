/*
 * Recovery step that lets NetworkException failures fall through and rejects every other exception
 * wrapped in UnexpectedNetworkException. Later steps, such as ReportNetworkErrors, can then tell
 * expected network failures from everything else.
 */
package by.pellevan.med.network;

import by.pellevan.med.async.Recovering;
import by.pellevan.med.async.Result;

public class WrapNetworkErrors extends Recovering {
    public WrapNetworkErrors() {
        super(Exception.class);
    }

    @Override
    public Result recover(Exception error) {
        if(error instanceof NetworkException){
            return fallThrough();
        }
        return reject(new UnexpectedNetworkException(error));
    }

    @SuppressWarnings("unchecked")
    public <E> Recovering<Exception,E> errors(){
        return (Recovering<Exception, E>) this;
    }
}
