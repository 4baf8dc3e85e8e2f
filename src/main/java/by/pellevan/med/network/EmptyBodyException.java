/*
 * Exception for a reply without a body; its message gives only the request URL.
 */
package by.pellevan.med.network;

class EmptyBodyException extends UnexpectedNetworkException {

    private final String _url;

    public EmptyBodyException(final String url) {
        _url = url;
    }

    @Override
    public String getMessage() {
        return "for url " + _url;
    }
}
