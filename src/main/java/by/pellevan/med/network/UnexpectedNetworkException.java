/*
 * Wraps a non-network exception raised during network work, or marks one with no cause.
 */
package by.pellevan.med.network;

public class UnexpectedNetworkException extends NetworkException {
    public UnexpectedNetworkException() {
        super();
    }
    public UnexpectedNetworkException(Exception original) {
        super(original);
    }
}
