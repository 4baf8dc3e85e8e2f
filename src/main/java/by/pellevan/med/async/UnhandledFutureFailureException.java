/*
 * An unchecked exception that wraps the given exception as its cause.
 */
package by.pellevan.med.async;

public class UnhandledFutureFailureException extends RuntimeException {

    public UnhandledFutureFailureException(Exception cause) {
        super(cause);
    }
}
