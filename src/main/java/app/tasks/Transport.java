/*
 * Abstract port-mapping endpoint at one fixed socket address. For each transport, a scan calls
 * createScanner once, then for each request calls queryState, sometimes checkReachable, and,
 * unless the mapping is already this client's, createResult. The address is the key run1 uses to
 * reuse results between transports that share it.
 */
package app.tasks;

import app.model.Protocol;
import app.net.PortMappingRequest;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public abstract class Transport {
    // region members

    public final InetSocketAddress address;

    // endregion

    // region constructor

    public Transport(final InetSocketAddress address){
        this.address = address;
    }

    // endregion

    // region abstractions

    public abstract ExternalIpResult createScanner();

    public abstract PortForwardingResult queryState(final Protocol protocol, final int port);

    public abstract PortForwardingResult checkReachable(final PortMappingRequest request);

    public abstract MappingResult createResult(final PortMappingRequest request, final InetAddress clientIp);

    // endregion
}
