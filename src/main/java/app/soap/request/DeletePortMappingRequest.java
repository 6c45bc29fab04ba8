/*
 * Builds the DeletePortMapping action, which identifies a mapping only by remote host, external
 * port and protocol, so the request used to add a mapping can remove it.
 */
package app.soap.request;

import app.net.PortMappingRequest;
import app.upnp.UpnpGateway;

public final class DeletePortMappingRequest extends SoapRequest {
    public final PortMappingRequest request;

    public DeletePortMappingRequest(final PortMappingRequest request, final UpnpGateway gateway) {
        super(gateway, "DeletePortMapping");
        this.request = request;
    }

    @Override
    public final String arguments() {
        return argument("NewRemoteHost", "") + argument("NewExternalPort", request.port) + argument("NewProtocol", request.protocol.name());
    }
}
