/*
 * Public network exception that wraps a cause such as an I/O or JSON read failure.
 */
package by.pellevan.med.network;

public class ExpectedNetworkException extends NetworkException {

    public ExpectedNetworkException(Exception e) {
        super(e);
    }
}
