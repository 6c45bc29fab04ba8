/*
 * Builds the AddPortMapping action arguments from a port mapping request and the local address the
 * gateway should forward traffic to.
 */
package app.soap.request;

import app.net.PortMappingRequest;
import app.upnp.UpnpGateway;

import java.net.InetAddress;

public final class AddPortMappingRequest extends SoapRequest {
    public final PortMappingRequest request;
    public final InetAddress internalClient;

    public AddPortMappingRequest(final PortMappingRequest request, final InetAddress internalClient, final UpnpGateway gateway) {
        super(gateway, "AddPortMapping");
        this.request = request;
        this.internalClient = internalClient;
    }

    @Override
    public final String arguments() {
        // Elements follow the action's argument order: an empty remote host matches any source,
        // NewEnabled is 1, and a lease duration of 0 asks for a mapping without expiry.
        return argument("NewRemoteHost", "") + argument("NewExternalPort", request.port) + argument("NewProtocol", request.protocol.name())
                + argument("NewInternalPort", request.internalPort) + argument("NewInternalClient", internalClient.getHostAddress())
                + argument("NewEnabled", 1) + argument("NewPortMappingDescription", request.description) + argument("NewLeaseDuration", 0);
    }
}
