/*
 * Asks the gateway for the mapping on one external port and protocol through
 * GetSpecificPortMappingEntry, with an empty remote host just as the add request uses.
 */
package app.soap.request;

import app.model.Protocol;
import app.upnp.UpnpGateway;

public final class GetPortMappingRequest extends SoapRequest {
    public final Protocol protocol;
    public final int port;

    public GetPortMappingRequest(final Protocol protocol, final int port, final UpnpGateway gateway) {
        super(gateway, "GetSpecificPortMappingEntry");
        this.protocol = protocol;
        this.port = port;
    }

    @Override
    public final String arguments() {
        return argument("NewRemoteHost", "") + argument("NewExternalPort", port) + argument("NewProtocol", protocol.name());
    }
}
