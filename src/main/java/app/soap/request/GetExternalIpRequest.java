/*
 * An action without arguments; the caller supplies the action name, so one class serves any
 * argument-free query.
 */
package app.soap.request;

import app.upnp.UpnpGateway;

public final class GetExternalIpRequest extends SoapRequest {

    public GetExternalIpRequest(final UpnpGateway gateway, final String action) {
        super(gateway, action);
    }

    @Override
    public final String arguments() {
        return "";
    }
}
