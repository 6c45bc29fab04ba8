/*
 * Finds UPnP internet gateways on the local network and turns each one into an UpnpGateway.
 * getInstance builds one shared SsdpDiscovery whose SocketRegistry holds sockets for every usable
 * IPv4 interface, each mapped to the SSDP multicast target. The DiscoveryBase parent hands
 * processResponses the received datagrams. Responses that name a WAN IP or WAN PPP connection
 * service have their LOCATION URL fetched by queryGateway. queryGateway parses the XML service
 * list with parseServices, keeps gateway services with filterGatewayServices and builds the
 * gateway from the first usable control URL. toHttpUrl rewrites URLs that OkHttp cannot parse.
 */
package app.upnp;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.net.DatagramMessage;
import app.net.DiscoveryBase;
import app.net.Hosts;
import app.net.SocketRegistry;

import app.soap.response.ErrorResponse;

import app.model.ErrorCode;

import app.result.PortForwardingResult;

import app.tasks.Transport;

import android.content.res.Resources;

import java.io.InputStream;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.MalformedURLException;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Lazily created singleton; its registry field is replaced once socket setup finishes.
 */
public final class SsdpDiscovery extends DiscoveryBase {
    /**
     * Shared instance set by getInstance; it stays null until the first call.
     */
    public static SsdpDiscovery instance;

    /**
     * One service element from a device description, keyed by the tag strings the caller asked
     * for.
     */
    public static final class ServiceEntry {

        /**
         * Maps each requested tag, as passed in, to the element's text; a repeated element
         * overwrites the earlier text.
         */
        public final HashMap values = new HashMap();
    }

    /**
     * Keeps entries that have a non-empty service type and control URL and whose type contains the
     * WAN PPP or WAN IP connection URN, compared in lower case. Order is preserved, and an empty
     * input gives an empty list.
     */
    public static ArrayList filterGatewayServices(ArrayList serviceList) {
        ArrayList arrayList = new ArrayList();
        Iterator it = serviceList.iterator();
        while (it.hasNext()) {
            ServiceEntry serviceEntry = (ServiceEntry) it.next();
            String serviceType = (String) serviceEntry.values.get("servicetype");
            if (serviceType != null && !serviceType.isEmpty()) {
                String controlUrl = (String) serviceEntry.values.get("controlurl");
                if (controlUrl != null && !controlUrl.isEmpty() && (serviceType.toLowerCase().contains("urn:schemas-upnp-org:service:wanpppconnection:") || serviceType.toLowerCase().contains("urn:schemas-upnp-org:service:wanipconnection:"))) {
                    arrayList.add(serviceEntry);
                }
            }
        }
        return arrayList;
    }

    /**
     * Reads every serviceList element and builds one ServiceEntry per child element. Each entry
     * holds the text of whichever requested tags it contains, matched ignoring case. Any parse or
     * I/O failure is swallowed and returns the entries gathered so far, possibly none.
     */
    public static ArrayList parseServices(InputStream response, String... tags) {
        ArrayList arrayList = new ArrayList();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // the description comes from the network, so external entities are not resolved
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // the parser does not support these features
            }
            factory.setExpandEntityReferences(false);
            Document documentParse = factory.newDocumentBuilder().parse(response);
            documentParse.getDocumentElement().normalize();
            NodeList elementsByTagName = documentParse.getElementsByTagName("serviceList");
            for (int listIndex = 0; listIndex < elementsByTagName.getLength(); listIndex++) {
                NodeList childNodes = elementsByTagName.item(listIndex).getChildNodes();
                for (int serviceIndex = 0; serviceIndex < childNodes.getLength(); serviceIndex++) {
                    // Node type 1 is an element node, so whitespace text between tags is skipped.
                    if (childNodes.item(serviceIndex).getNodeType() == 1) {
                        NodeList serviceNodes = childNodes.item(serviceIndex).getChildNodes();
                        ServiceEntry serviceEntry = new ServiceEntry();
                        for (int fieldIndex = 0; fieldIndex < serviceNodes.getLength(); fieldIndex++) {
                            if (serviceNodes.item(fieldIndex).getNodeType() == 1) {
                                String nodeName = serviceNodes.item(fieldIndex).getNodeName();
                                // A child is stored under the caller's spelling of the tag, so
                                // lookups such as values.get("servicetype") work whatever case the
                                // device used.
                                for (String tag : tags) {
                                    if (nodeName.equalsIgnoreCase(tag)) {
                                        serviceEntry.values.put(tag, serviceNodes.item(fieldIndex).getTextContent());
                                    }
                                }
                            }
                        }
                        // An entry is added even when none of the requested tags were found;
                        // filterGatewayServices drops such entries later.
                        arrayList.add(serviceEntry);
                    }
                }
            }
            return arrayList;
        } catch (Exception e) {
            return arrayList;
        }
    }

    /**
     * Creates the shared instance on first call; later calls return it unchanged.
     */
    public static SsdpDiscovery getInstance() {
        if (instance == null) {
            SsdpDiscovery ssdpDiscovery = new SsdpDiscovery();
            String[] ssdpAddress = Hosts.host("239.255.255.250").split(":");
            // Uses the port after a colon in the Hosts result when present, otherwise the SSDP
            // default 1900.
            int ssdpPort = ssdpAddress.length > 1 ? Integer.parseInt(ssdpAddress[1]) : 1900;
            // Puts an empty registry in place while the real one is being built.
            ssdpDiscovery.registry = new SocketRegistry(new HashMap(), new ArrayList(), 0);
            HashMap map = new HashMap();
            ArrayList arrayList = new ArrayList();
            ArrayList multicastAddresses = new ArrayList();
            try {
                multicastAddresses.add(InetAddress.getByName(ssdpAddress[0]));
            } catch (UnknownHostException | SecurityException e) {
                // If the multicast host cannot be resolved, sockets are still opened but map to an
                // empty target list.
                multicastAddresses = new ArrayList();
            }
            try {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                // SSDP multicast group and port
                InetSocketAddress inetSocketAddress = new InetSocketAddress(ssdpAddress[0], ssdpPort);
                while (networkInterfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = networkInterfaces.nextElement();
                    if (networkInterface.isUp()) {
                        Iterator<InterfaceAddress> it = networkInterface.getInterfaceAddresses().iterator();
                        while (it.hasNext()) {
                            InetAddress address = it.next().getAddress();
                            // Only IPv4 addresses of interfaces that are up get sockets; IPv6 and
                            // down interfaces are skipped.
                            if (address instanceof Inet4Address) {
                                try {
                                    // Unicast socket on an ephemeral port bound to this address,
                                    // used to send searches out of that interface.
                                    DatagramSocket datagramSocket = new DatagramSocket(0, address);
                                    arrayList.add(datagramSocket);
                                    map.put(datagramSocket, multicastAddresses);
                                    // Listener on port 1900 for multicast traffic on this
                                    // interface; passing true to setLoopbackMode asks the platform
                                    // to disable loopback of sent packets.
                                    MulticastSocket multicastSocket = new MulticastSocket(1900);
                                    try {
                                        multicastSocket.setLoopbackMode(true);
                                        multicastSocket.joinGroup(inetSocketAddress, networkInterface);
                                    } catch (Exception joinError) {
                                        multicastSocket.close();
                                        throw joinError;
                                    }
                                    // Failures for one address are ignored, so the remaining
                                    // interfaces are still tried.
                                    arrayList.add(multicastSocket);
                                    map.put(multicastSocket, multicastAddresses);
                                } catch (Exception e) {
                                }
                            }
                        }
                    }
                }
                // When no interface socket could be opened, an unbound default socket is mapped,
                // though it is not added to the socket list.
                if (map.isEmpty()) {
                    map.put(new DatagramSocket(), multicastAddresses);
                }
            } catch (Exception e) {
            }
            // Replaces the placeholder with the collected sockets even when setup failed partway.
            ssdpDiscovery.registry = new SocketRegistry(map, arrayList, ssdpPort);
            instance = ssdpDiscovery;
        }
        return instance;
    }

    /**
     * Fetches the device description at location and returns a gateway for the first WAN
     * connection service with a usable control URL, or an error result. Services whose control URL
     * cannot be used are skipped unless they are last, in which case that failure is returned.
     */
    public static PortForwardingResult queryGateway(URL location) {
        try {
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(location);
            // Request.Builder.url rejects URLs whose scheme is not http or https with
            // IllegalArgumentException, which the outer catch turns into an error result.
            requestBuilder.addHeader("ACCEPT-LANGUAGE", "en");
            Request request = requestBuilder.build();
            // The response is closed on every path, including early returns.
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    return new PortForwardingResult(new Exception("Service list query was not successful"));
                }
                ResponseBody httpResponse = response.body();
                if (httpResponse == null) {
                    return new PortForwardingResult(new Exception("Service list query was not successful"));
                }
                ArrayList gatewayServices = filterGatewayServices(parseServices(httpResponse.byteStream(), "servicetype", "controlurl"));
                for (int index = 0; index < gatewayServices.size(); index++) {
                    ServiceEntry serviceEntry = (ServiceEntry) gatewayServices.get(index);
                    String serviceType = (String) serviceEntry.values.get("servicetype");
                    String controlUrl = (String) serviceEntry.values.get("controlurl");
                    // Defaults to the description host and port; an absent port uses the scheme
                    // default, such as 80 for http.
                    InetSocketAddress address = InetSocketAddress.createUnresolved(location.getHost(), location.getPort() != -1 ? location.getPort() : location.getDefaultPort());
                    URL url;
                    try {
                        if (controlUrl != null && new URI(controlUrl).isAbsolute()) {
                            // An absolute control URL with a scheme OkHttp cannot parse, such as
                            // ws:, gets one rewrite through toHttpUrl before it is given up on.
                            if (HttpUrl.parse(controlUrl) == null) {
                                controlUrl = toHttpUrl(controlUrl);
                                if (HttpUrl.parse(controlUrl) == null) {
                                    if (index + 1 < gatewayServices.size()) {
                                        continue;
                                    }
                                    return new PortForwardingResult(new IllegalArgumentException("Control url is not in a valid format, url ".concat(controlUrl)));
                                }
                            }
                            url = new URL(controlUrl);
                            // For an absolute control URL, the gateway address is taken from that
                            // URL rather than from the description location.
                            address = InetSocketAddress.createUnresolved(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
                        } else {
                            // Throwing here sends a missing control URL through the same
                            // skip-or-fail handling as a malformed one.
                            if (controlUrl == null) {
                                throw new Resources.NotFoundException();
                            }
                            // relative control URL, resolved against the description location
                            url = new URL(location, controlUrl);
                        }
                    } catch (Exception e) {
                        if (index + 1 < gatewayServices.size()) {
                            continue;
                        }
                        return new PortForwardingResult(e);
                    }
                    // Returns on the first usable service, so later services in the list are never
                    // examined.
                    UpnpGateway gateway = new UpnpGateway(address, url, serviceType);
                    PortForwardingResult result = new PortForwardingResult();
                    result.value = gateway;
                    result.error = null;
                    return result;
                }
                // Reached when filtering left no WAN connection services.
                return new PortForwardingResult(new Exception("Service list query was not successful"));
            } catch (Exception e) {
                return new PortForwardingResult(e);
            }
        } catch (IllegalArgumentException e) {
            return new PortForwardingResult(e);
        }
    }

    public static String toHttpUrl(String url) {
        return url.toLowerCase().startsWith("ws:") ? "http:".concat(url.substring(Math.min(3, url.length()))) : url.toLowerCase().startsWith("wss:") ? "https:".concat(url.substring(Math.min(4, url.length()))) : (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) ? url : "http://".concat(url);
    }

    /**
     * Each element of messageMap is a list of received datagrams. Every WAN-service response is
     * turned into a gateway, and all gateways are returned in arrival order without removing
     * duplicates. The first failed gateway query, or any exception, returns an error result and
     * drops the gateways already found.
     */
    @Override
    public final PortForwardingResult processResponses(ArrayList messageMap) {
        ArrayList arrayList = new ArrayList();
        Iterator iterator = messageMap.iterator();
        while (iterator.hasNext()) {
            for (DatagramMessage message : (List<DatagramMessage>) iterator.next()) {
                try {
                    // SSDP responses are HTTP-style text headers, so they are decoded as US-ASCII.
                    String text = new String(message.data, StandardCharsets.US_ASCII);
                    if (text.toLowerCase().contains("urn:schemas-upnp-org:service:wanipconnection:") || text.toLowerCase().contains("urn:schemas-upnp-org:service:wanpppconnection:")) {
                        // the first LOCATION header points to the device description
                        String location = "";
                        for (String line : text.split("[\r\n]+")) {
                            if (line.toLowerCase().startsWith("location")) {
                                String[] parts = line.split(":", 2);
                                if (parts.length > 1) {
                                    location = parts[1];
                                }
                                break;
                            }
                        }
                        // A response without a LOCATION value is skipped rather than treated as an
                        // error.
                        if (location.isEmpty()) {
                            continue;
                        }
                        HttpUrl parsedUrl = HttpUrl.parse(location);
                        if (parsedUrl == null) {
                            parsedUrl = HttpUrl.parse(toHttpUrl(location));
                            if (parsedUrl == null) {
                                continue;
                            }
                        }
                        URL url;
                        try {
                            url = new URL(parsedUrl.toString());
                        } catch (MalformedURLException e) {
                            // The wrapped exception is caught by the enclosing handler and
                            // reported as UNKNOWN_EXCEPTION.
                            throw new RuntimeException(e);
                        }
                        PortForwardingResult gatewayResult = queryGateway(url);
                        Transport transport = (Transport) gatewayResult.value;
                        if (transport != null && ((Exception) gatewayResult.error) == null) {
                            arrayList.add(transport);
                            continue;
                        }
                        // A failed description fetch ends the whole scan with
                        // COULD_NOT_GET_SERVICE_LIST carrying the underlying error text.
                        return new PortForwardingResult(new ErrorResponse(ErrorCode.COULD_NOT_GET_SERVICE_LIST, "", ((Exception) gatewayResult.error).toString()));
                    }
                } catch (Exception e) {
                    return new PortForwardingResult(new ErrorResponse(ErrorCode.UNKNOWN_EXCEPTION, "", e.toString()));
                }
            }
        }
        // The list is empty when no datagram named a WAN connection service.
        return new PortForwardingResult(arrayList);
    }
}
