/*
 * Keeps the internal client of a mapping entry as plain text, unparsed.
 */
package app.soap.response;

import net.evdelix.client.ByteUtil;

public final class PortMappingResponse extends ByteUtil {
    public final String internalClient;

    public PortMappingResponse(final String internalClient) {
        this.internalClient = internalClient;
    }
}
