package app.soap.request;

import app.upnp.UpnpGateway;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * One UPnP control action, posted to the gateway's control URL as a SOAP envelope.
 */
public abstract class SoapRequest {
    public final UpnpGateway gateway;
    public final String action;

    public SoapRequest(final UpnpGateway gateway, final String action) {
        this.gateway = gateway;
        this.action = action;
    }

    /**
     * The action's arguments, each as one element, in the order the action defines them.
     */
    public abstract String arguments();

    public static String argument(final String name, final Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    public final Request toHttpRequest() {
        String body = "<?xml version=\"1.0\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                + "<s:Body><u:" + action + " xmlns:u=\"" + gateway.serviceType + "\">" + arguments() + "</u:" + action + "></s:Body>"
                + "</s:Envelope>";
        return new Request.Builder()
                .url(gateway.url)
                .addHeader("SOAPAction", "\"" + gateway.serviceType + "#" + action + "\"")
                .post(RequestBody.create(body, MediaType.get("text/xml; charset=\"utf-8\"")))
                .build();
    }
}
