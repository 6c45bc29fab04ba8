/*
 * Carries the gateway's external address taken from a reply; it is fixed once constructed.
 */
package app.soap.response;

import net.evdelix.client.ByteUtil;

import java.net.InetAddress;

public final class ExternalIpResponse extends ByteUtil {
    public final InetAddress externalIp;

    public ExternalIpResponse(final InetAddress externalIp) {
        this.externalIp = externalIp;
    }
}
