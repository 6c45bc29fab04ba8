/*
 * Stand-in for a home router with UPnP (an Internet Gateway Device with a WANIPConnection:1 service):
 * answers SSDP M-SEARCH requests, unicast, on a local UDP port; serves its description document over
 * HTTP; and runs the SOAP actions GetExternalIPAddress, GetSpecificPortMappingEntry, AddPortMapping and
 * DeletePortMapping over a real port mapping table. start() points the app's SSDP address setting
 * (xbxplay.host.239.255.255.250) at it.
 */
package upnprouter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class UpnpRouterStandIn {
    public static final String SERVICE_TYPE = "urn:schemas-upnp-org:service:WANIPConnection:1";
    public static final String SSDP_SETTING = "xbxplay.host.239.255.255.250";

    /** One row of the router's port mapping table. */
    public static final class Mapping {
        public final String protocol;
        public final int externalPort;
        public final int internalPort;
        public final String internalClient;
        public final boolean enabled;
        public final String description;
        public final int leaseDuration;

        public Mapping(String protocol, int externalPort, int internalPort, String internalClient, boolean enabled, String description, int leaseDuration) {
            this.protocol = protocol;
            this.externalPort = externalPort;
            this.internalPort = internalPort;
            this.internalClient = internalClient;
            this.enabled = enabled;
            this.description = description;
            this.leaseDuration = leaseDuration;
        }
    }

    public final String externalIp;
    /** The mapping table, keyed by "PROTOCOL port" (e.g. "UDP 9002"). */
    public final Map<String, Mapping> mappings = new LinkedHashMap<>();
    /** SOAP actions in the order they arrived, e.g. "AddPortMapping UDP 9002". */
    public final java.util.List<String> actions = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final DatagramSocket ssdpSocket;
    public final HttpServer httpServer;
    private final Thread ssdpThread;

    private UpnpRouterStandIn(String externalIp) throws IOException {
        this.externalIp = externalIp;
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // This socket listens on loopback at a random port, not on the SSDP multicast group at
        // port 1900. Only searches sent straight to it get answers.
        ssdpSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        httpServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        // Only these two paths are served. The description's SCPD, event and Layer3Forwarding URLs
        // get the HTTP server's 404, where a real gateway serves them.
        httpServer.createContext("/rootDesc.xml", this::description);
        httpServer.createContext("/ctl/IPConn", this::control);
        ssdpThread = new Thread(this::answerSearches, "upnp-router-ssdp");
        ssdpThread.setDaemon(true);
    }

    /** Starts a router whose WAN side has externalIp, and points the SSDP setting at it. */
    public static UpnpRouterStandIn start(String externalIp) throws IOException {
        UpnpRouterStandIn router = new UpnpRouterStandIn(externalIp);
        router.httpServer.start();
        router.ssdpThread.start();
        System.setProperty(SSDP_SETTING, "127.0.0.1:" + router.ssdpSocket.getLocalPort());
        return router;
    }

    public void stop() {
        ssdpSocket.close();
        httpServer.stop(0);
    }

    public String location() {
        return "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/rootDesc.xml";
    }

    public synchronized void putMapping(Mapping mapping) {
        mappings.put(mapping.protocol + " " + mapping.externalPort, mapping);
    }

    public synchronized Mapping mapping(String protocol, int externalPort) {
        return mappings.get(protocol + " " + externalPort);
    }

    private void answerSearches() {
        byte[] buffer = new byte[2048];
        while (!ssdpSocket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdpSocket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
            if (!request.startsWith("M-SEARCH")) {
                continue;
            }
            String searchTarget = header(request, "ST");
            if (!SERVICE_TYPE.equalsIgnoreCase(searchTarget) && !"ssdp:all".equalsIgnoreCase(searchTarget)) {
                continue;
            }
            // This sends a single response even for ssdp:all, where a UPnP device sends one
            // response for each device and service it offers.
            byte[] answer = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nST: " + SERVICE_TYPE
                    + "\r\nUSN: uuid:00000000-0000-0000-0000-000000000001::" + SERVICE_TYPE
                    + "\r\nLOCATION: " + location() + "\r\nSERVER: StandIn/1.0 UPnP/1.1 Router/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
            try {
                ssdpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException ignored) {
            }
        }
    }

    private static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    private void description(HttpExchange exchange) throws IOException {
        String xml = "<?xml version=\"1.0\"?>"
                + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Stand-in router</friendlyName>"
                + "<UDN>uuid:00000000-0000-0000-0000-000000000001</UDN>"
                + "<serviceList><service><serviceType>urn:schemas-upnp-org:service:Layer3Forwarding:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:L3Forwarding1</serviceId><controlURL>/ctl/L3F</controlURL></service></serviceList>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
                + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
                + "<serviceList><service><serviceType>" + SERVICE_TYPE + "</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId><controlURL>/ctl/IPConn</controlURL>"
                + "<eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
                + "</device></deviceList></device></deviceList></device></root>";
        send(exchange, 200, xml);
    }

    private void control(HttpExchange exchange) throws IOException {
        String soapAction = exchange.getRequestHeaders().getFirst("SOAPAction");
        String action = soapAction == null ? "" : soapAction.replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        Map<String, String> arguments = new LinkedHashMap<>();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            NodeList actionNodes = document.getElementsByTagNameNS(SERVICE_TYPE, action);
            if (actionNodes.getLength() == 0) {
                fault(exchange, 401, "Invalid Action");
                return;
            }
            NodeList children = actionNodes.item(0).getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child instanceof Element) {
                    arguments.put(child.getLocalName(), child.getTextContent());
                }
            }
        } catch (Exception e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        // Mappings are keyed by protocol and external port only; NewRemoteHost is never read,
        // although the UPnP service also keys entries by remote host.
        String protocol = arguments.getOrDefault("NewProtocol", "");
        int externalPort;
        try {
            externalPort = arguments.containsKey("NewExternalPort") ? Integer.parseInt(arguments.get("NewExternalPort")) : 0;
        } catch (NumberFormatException e) {
            fault(exchange, 402, "Invalid Args");
            return;
        }
        actions.add(action + (protocol.isEmpty() ? "" : " " + protocol + " " + externalPort));
        switch (action) {
            case "GetExternalIPAddress":
                respond(exchange, action, "<NewExternalIPAddress>" + externalIp + "</NewExternalIPAddress>");
                return;
            case "GetSpecificPortMappingEntry": {
                Mapping mapping = mapping(protocol, externalPort);
                if (mapping == null) {
                    fault(exchange, 714, "NoSuchEntryInArray");
                    return;
                }
                respond(exchange, action, "<NewInternalPort>" + mapping.internalPort + "</NewInternalPort>"
                        + "<NewInternalClient>" + mapping.internalClient + "</NewInternalClient>"
                        + "<NewEnabled>" + (mapping.enabled ? 1 : 0) + "</NewEnabled>"
                        + "<NewPortMappingDescription>" + mapping.description + "</NewPortMappingDescription>"
                        + "<NewLeaseDuration>" + mapping.leaseDuration + "</NewLeaseDuration>");
                return;
            }
            case "AddPortMapping": {
                Mapping existing = mapping(protocol, externalPort);
                String internalClient = arguments.getOrDefault("NewInternalClient", "");
                if (existing != null && !existing.internalClient.equals(internalClient)) {
                    fault(exchange, 718, "ConflictInMappingEntry");
                    return;
                }
                try {
                    // Mappings stay until DeletePortMapping. The lease duration is stored but
                    // never counts down, unlike a router, which drops a mapping when its lease
                    // ends.
                    putMapping(new Mapping(protocol, externalPort, Integer.parseInt(arguments.get("NewInternalPort")), internalClient,
                            "1".equals(arguments.get("NewEnabled")), arguments.getOrDefault("NewPortMappingDescription", ""),
                            Integer.parseInt(arguments.get("NewLeaseDuration"))));
                } catch (RuntimeException e) {
                    fault(exchange, 402, "Invalid Args");
                    return;
                }
                respond(exchange, action, "");
                return;
            }
            case "DeletePortMapping": {
                synchronized (this) {
                    if (mappings.remove(protocol + " " + externalPort) == null) {
                        fault(exchange, 714, "NoSuchEntryInArray");
                        return;
                    }
                }
                respond(exchange, action, "");
                return;
            }
            default:
                fault(exchange, 401, "Invalid Action");
        }
    }

    private static void respond(HttpExchange exchange, String action, String arguments) throws IOException {
        send(exchange, 200, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action + "Response xmlns:u=\"" + SERVICE_TYPE + "\">"
                + arguments + "</u:" + action + "Response></s:Body></s:Envelope>");
    }

    private static void fault(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, 500, "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">"
                + "<errorCode>" + code + "</errorCode><errorDescription>" + description + "</errorDescription>"
                + "</UPnPError></detail></s:Fault></s:Body></s:Envelope>");
    }

    private static void send(HttpExchange exchange, int status, String xml) throws IOException {
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
