/*
 * Talks to one UPnP gateway's WAN connection service through SOAP over HTTP. Each operation builds
 * a request object that is given this gateway and sends it with sendRequest. It then maps the
 * parsed response type to a result. An error response is passed on as is, and any other unexpected
 * response type becomes UNKNOWN_RESPONSE. Gateways are equal when their control URL and service
 * type match.
 */
package app.upnp;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import app.soap.request.AddPortMappingRequest;
import app.soap.request.DeletePortMappingRequest;
import app.soap.request.GetExternalIpRequest;
import app.soap.request.GetPortMappingRequest;
import app.soap.request.SoapRequest;

import app.soap.response.AckResponse;
import app.soap.response.ErrorResponse;
import app.soap.response.ExternalIpResponse;
import app.soap.response.PortMappingResponse;
import app.soap.response.SuccessResponse;

import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;

import app.model.ErrorCode;
import app.model.Protocol;

import app.net.PortMappingRequest;

import net.evdelix.client.ByteUtil;

import app.tasks.Transport;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Objects;

/**
 * Created by SsdpDiscovery.queryGateway from a device description.
 */
public final class UpnpGateway extends Transport {

    /**
     * Control URL, either absolute or resolved against the description location.
     */
    public final URL url;

    /**
     * Full service type string from the description, such as a WAN IP or WAN PPP connection URN.
     */
    public final String serviceType;

    public UpnpGateway(InetSocketAddress inetSocket, URL url, String serviceType) {
        super(inetSocket);
        this.url = url;
        this.serviceType = serviceType;
    }

    /**
     * Runs the call on a new OkHttpClient and closes the body afterwards. A missing body gives
     * NO_RESPONSE_CONTENT and an I/O failure gives IO_EXCEPTION, so this returns a result instead
     * of throwing IOException.
     */
    public static ByteUtil sendRequest(SoapRequest soapRequest) {
        try (ResponseBody httpResponse = new OkHttpClient().newCall(soapRequest.toHttpRequest()).execute().body()) {
            return httpResponse != null ? ByteUtil.parseSoapResponse(httpResponse.byteStream()) : new ErrorResponse(ErrorCode.NO_RESPONSE_CONTENT, "", "");
        } catch (IOException e) {
            return new ErrorResponse(ErrorCode.IO_EXCEPTION, "", e.toString());
        }
    }

    /**
     * Asks the gateway to add a mapping for the request to localAddress; a SuccessResponse yields
     * a result holding the request.
     */
    @Override
    public final MappingResult createResult(PortMappingRequest portMappingRequest, InetAddress localAddress) {
        ByteUtil response = sendRequest(new AddPortMappingRequest(portMappingRequest, localAddress, this));
        MappingResult mappingResult = null;
        if (response instanceof SuccessResponse) {
            mappingResult = new MappingResult(portMappingRequest);
        } else if (response instanceof ErrorResponse) {
            mappingResult = new MappingResult((ErrorResponse) response, portMappingRequest);
        }
        // Covers parsed responses that are neither success nor error.
        return mappingResult != null ? mappingResult : new MappingResult(new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", ""), portMappingRequest);
    }

    /**
     * Sends a delete-mapping request for portMappingRequest; an AckResponse yields a result
     * holding the request.
     */
    @Override
    public final PortForwardingResult checkReachable(PortMappingRequest portMappingRequest) {
        ByteUtil response = sendRequest(new DeletePortMappingRequest(portMappingRequest, this));
        PortForwardingResult result = null;
        if (response instanceof AckResponse) {
            result = new PortForwardingResult(portMappingRequest);
        } else if (response instanceof ErrorResponse) {
            result = new PortForwardingResult((ErrorResponse) response, 0);
        }
        return result != null ? result : new PortForwardingResult(new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", ""), 0);
    }

    /**
     * Queries the gateway's external IP address; an ExternalIpResponse yields a result holding
     * that address.
     */
    @Override
    public final ExternalIpResult createScanner() {
        ByteUtil response = sendRequest(new GetExternalIpRequest(this, "GetExternalIPAddress"));
        ExternalIpResult result = null;
        if (response instanceof ExternalIpResponse) {
            result = new ExternalIpResult(((ExternalIpResponse) response).externalIp);
        } else if (response instanceof ErrorResponse) {
            result = new ExternalIpResult((ErrorResponse) response);
        }
        return result != null ? result : new ExternalIpResult(new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", ""));
    }

    /**
     * Looks up the existing mapping for protocol and internalPort; a PortMappingResponse is
     * wrapped as the result.
     */
    @Override
    public final PortForwardingResult queryState(Protocol protocol, int internalPort) {
        ByteUtil response = sendRequest(new GetPortMappingRequest(protocol, internalPort, this));
        PortForwardingResult result = null;
        if (response instanceof PortMappingResponse) {
            PortMappingResponse portMappingResponse = (PortMappingResponse) response;
            result = new PortForwardingResult(portMappingResponse);
        } else if (response instanceof ErrorResponse) {
            result = new PortForwardingResult((ErrorResponse) response, 0);
        }
        return result != null ? result : new PortForwardingResult(new ErrorResponse(ErrorCode.UNKNOWN_RESPONSE, "", ""), 0);
    }

    /**
     * Compares only the control URL and service type, so gateways reached through different socket
     * addresses can still be equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || UpnpGateway.class != obj.getClass()) {
            return false;
        }
        UpnpGateway upnpGateway = (UpnpGateway) obj;
        return Objects.equals(this.url, upnpGateway.url) && Objects.equals(this.serviceType, upnpGateway.serviceType);
    }

    /**
     * Hashes the same two fields that equals compares, keeping both consistent.
     */
    @Override
    public final int hashCode() {
        return Objects.hash(this.url, this.serviceType);
    }
}
