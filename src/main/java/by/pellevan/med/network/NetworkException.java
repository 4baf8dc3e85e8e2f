/*
 * Base checked exception for network errors, with or without a wrapped cause.
 */
package by.pellevan.med.network;

class NetworkException extends Exception {

    public NetworkException() {
        super();
    }

    public NetworkException(Exception e) {
        super(e);
    }
}
