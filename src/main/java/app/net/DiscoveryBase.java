/*
 * Sends SEND_COUNT rounds of M-SEARCH requests, one for each search target to each address of each
 * sending socket. Then it listens on each socket on its own thread until one deadline,
 * LISTEN_MILLIS after sending ends. The listening set has the sending and listen-only sockets
 * without duplicates. Received payloads are copied into one list per socket, in socket order.
 * After all threads join, the lists go to processResponses, which subclasses implement to parse
 * them.
 */
package app.net;

import app.result.PortForwardingResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Sends the SSDP searches for the WAN connection services and hands every answer, one list per
 * socket, to processResponses.
 */
public abstract class DiscoveryBase {
    public static final String[] SEARCH_TARGETS = {"urn:schemas-upnp-org:service:WANIPConnection:1", "urn:schemas-upnp-org:service:WANPPPConnection:1"};
    public static final int SEND_COUNT = 2;
    public static final int LISTEN_MILLIS = 3000;

    public SocketRegistry registry;

    public abstract PortForwardingResult processResponses(ArrayList messages);

    public final PortForwardingResult discover() throws InterruptedException {
        for (int i = 0; i < SEND_COUNT; i++) {
            for (Map.Entry<DatagramSocket, List<InetAddress>> entry : registry.targets.entrySet()) {
                for (InetAddress address : entry.getValue()) {
                    for (String searchTarget : SEARCH_TARGETS) {
                        // With one socket and one address, the loops send 2 rounds × 2 targets = 4
                        // packets. MX: 2 asks SSDP responders to answer within 2 seconds, well
                        // inside the 3000 ms window.
                        byte[] search = ("M-SEARCH * HTTP/1.1\r\nHOST: " + address.getHostAddress() + ":" + registry.port + "\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\nST: " + searchTarget + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
                        try {
                            // A failed send is skipped so that the other sockets, addresses and
                            // targets are still tried.
                            entry.getKey().send(new DatagramPacket(search, search.length, address, registry.port));
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // The LinkedHashSet lists a socket found in both collections only once and keeps insertion
        // order, so list i of messages belongs to the i-th socket.
        LinkedHashSet<DatagramSocket> sockets = new LinkedHashSet<>(registry.targets.keySet());
        sockets.addAll(registry.sockets);
        ArrayList<List<DatagramMessage>> messages = new ArrayList<>();
        ArrayList<Thread> listeners = new ArrayList<>();
        // The deadline is computed once and shared, so every listener stops at the same moment,
        // however late its thread starts.
        long end = System.currentTimeMillis() + LISTEN_MILLIS;
        for (DatagramSocket socket : sockets) {
            List<DatagramMessage> received = new ArrayList<>();
            messages.add(received);
            Thread listener = new Thread(() -> {
                byte[] buffer = new byte[4096];
                long left;
                while ((left = end - System.currentTimeMillis()) > 0) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        // left is at least 1 here, so the timeout is never 0, which would mean
                        // waiting forever. When the deadline passes, the receive timeout throws
                        // SocketTimeoutException, an IOException, which ends the loop.
                        socket.setSoTimeout((int) left);
                        socket.receive(packet);
                    } catch (IOException e) {
                        break;
                    }
                    // The buffer is reused for the next receive, so only the received length is
                    // copied out.
                    received.add(new DatagramMessage(Arrays.copyOf(packet.getData(), packet.getLength())));
                }
            });
            listeners.add(listener);
            listener.start();
        }
        for (Thread listener : listeners) {
            // Waits for every listener before parsing; an interrupt during the wait propagates as
            // InterruptedException.
            listener.join();
        }
        return processResponses(messages);
    }
}
