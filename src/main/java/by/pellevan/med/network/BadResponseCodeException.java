/*
 * Exception for a non-200 HTTP reply, whose message carries the status code, the request URL and
 * any body that could be read.
 */
package by.pellevan.med.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class BadResponseCodeException extends UnexpectedNetworkException {

    private final String _url;
    private final int _code;
    @Nullable
    private final String _body;

    public BadResponseCodeException(final String url, final int code, @Nullable final String body) {
        _url = url;
        _code = code;
        _body = body;
    }

    @Override
    public String getMessage() {
        return "(" + _code + ") for url " + _url + getBodyMessage();
    }

    @NonNull
    private String getBodyMessage() {
        // For example, code 500 with body "x" gives "(500) for url <url>\nBody:\nx"; a null body
        // adds nothing after the URL.
        return _body == null
                ? ""
                : "\nBody:\n" + _body;
    }
}
