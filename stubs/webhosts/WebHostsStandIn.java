/*
 * Stand-in for the plain web hosts the app reads: the IP echo service api.ipify.org (GET / answers the
 * caller's public address), the notification host (GET /xbxplay/notification/<name> answers the
 * notice's first line, 404 for none) and the help host (GET /app/index.html). One local HTTP server;
 * start() points the settings xbxplay.host.api.ipify.org, xbxplay.host.appmaker.example and
 * xbxplay.host.help.example at it.
 */
package webhosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WebHostsStandIn {
    public static final String[] HOSTS = {"api.ipify.org", "appmaker.example", "help.example"};

    /**
     * The public address this machine's requests leave the home network with (the router's WAN
     * address); null answers the address the request comes from, as a host without NAT sees it.
     */
    public volatile String natAddress;
    /** The notices by name (code_series, code_one ...). */
    public final Map<String, String> notifications = new ConcurrentHashMap<>();
    /** The help pages by path. */
    public final Map<String, String> helpPages = new ConcurrentHashMap<>();
    public final HttpServer server;

    private WebHostsStandIn(String natAddress) throws IOException {
        this.natAddress = natAddress;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/xbxplay/notification/", this::notification);
        server.createContext("/app/", this::help);
        server.createContext("/", this::ipEcho);
        helpPages.put("/app/index.html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>XBXPlay help</title></head><body>"
                + "<h1>XBXPlay help</h1><p>Sign in with your Microsoft account, choose your console and start playing.</p>"
                + "<p>To play from outside your home network, run the port forwarding wizard from the menu.</p></body></html>");
    }

    public static WebHostsStandIn start(String natAddress) throws IOException {
        WebHostsStandIn standIn = new WebHostsStandIn(natAddress);
        standIn.server.start();
        for (String host : HOSTS) {
            System.setProperty("xbxplay.host." + host, "http://127.0.0.1:" + standIn.server.getAddress().getPort());
        }
        return standIn;
    }

    public void stop() {
        server.stop(0);
    }

    private void ipEcho(HttpExchange exchange) throws IOException {
        if (!"/".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        String address = natAddress;
        send(exchange, 200, "text/plain", address != null ? address : exchange.getRemoteAddress().getAddress().getHostAddress());
    }

    private void notification(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/xbxplay/notification/".length());
        String text = notifications.get(name);
        if (text == null) {
            send(exchange, 404, "text/plain", "Not found");
        } else {
            send(exchange, 200, "text/plain", text);
        }
    }

    private void help(HttpExchange exchange) throws IOException {
        String page = helpPages.get(exchange.getRequestURI().getPath());
        if (page == null) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
        } else {
            send(exchange, 200, "text/html; charset=utf-8", page);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
