package app.result;

import app.soap.response.ErrorResponse;

/**
 * A value or an error. The error is an ErrorResponse for SOAP and discovery results and an
 * Exception for a gateway description query.
 */
public final class PortForwardingResult {
    public Object value;
    public Object error;

    public PortForwardingResult() {
    }

    public PortForwardingResult(final Object value) {
        this.value = value;
    }

    public PortForwardingResult(final Exception error) {
        this.error = error;
    }

    public PortForwardingResult(final ErrorResponse error) {
        this.error = error;
    }

    public PortForwardingResult(final ErrorResponse error, final int unused) {
        this.error = error;
    }

    public final boolean isSuccess() {
        return error == null;
    }
}
