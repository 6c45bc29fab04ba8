/*
 * Holds either an external address or an error; isSuccessful checks only that error is null, so
 * the address constructor always reports success.
 */
package app.result;

import app.soap.response.ErrorResponse;

import java.net.InetAddress;

public final class ExternalIpResult {
    public final InetAddress value;
    public final ErrorResponse error;

    public ExternalIpResult(final InetAddress value) {
        this.value = value;
        this.error = null;
    }

    public ExternalIpResult(final ErrorResponse error) {
        this.value = null;
        this.error = error;
    }

    public final boolean isSuccessful() {
        return error == null;
    }
}
