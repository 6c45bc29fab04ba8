/*
 * Pairs a port mapping request with the error its attempt produced; the one-argument constructor
 * passes a null error, which isSuccessful reports as success.
 */
package app.result;

import app.net.PortMappingRequest;
import app.soap.response.ErrorResponse;

public final class MappingResult {
    public final PortMappingRequest request;
    public final ErrorResponse response;

    public MappingResult(final PortMappingRequest request) {
        this(null, request);
    }

    public MappingResult(final ErrorResponse response, final PortMappingRequest request) {
        this.response = response;
        this.request = request;
    }

    public final boolean isSuccessful() {
        return response == null;
    }
}
