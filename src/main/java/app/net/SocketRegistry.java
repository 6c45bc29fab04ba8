package app.net;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

/**
 * The sockets a discovery sends from (each with the addresses it sends to), the sockets it only
 * listens on, and the port it sends to.
 */
public final class SocketRegistry {
    public final Map<DatagramSocket, List<InetAddress>> targets;
    public final List<DatagramSocket> sockets;
    public final int port;

    public SocketRegistry(final Map<DatagramSocket, List<InetAddress>> targets, final List<DatagramSocket> sockets, final int port) {
        this.targets = targets;
        this.sockets = sockets;
        this.port = port;
    }
}
