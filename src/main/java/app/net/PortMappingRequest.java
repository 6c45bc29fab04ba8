/*
 * A port mapping to request: its protocol, port, internal port and description. The constructor
 * sets them, and the fields are final, so they never change afterwards.
 */
package app.net;

import app.model.Protocol;

public final class PortMappingRequest {
    public final Protocol protocol;
    public final int port;
    public final int internalPort;
    public final String description;

    public PortMappingRequest(final Protocol protocol, final int port, final int internalPort, final String description) {
        this.protocol = protocol;
        this.port = port;
        this.internalPort = internalPort;
        this.description = description;
    }
}
