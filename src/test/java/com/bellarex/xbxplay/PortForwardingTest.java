/*
 * Drives the phone and TV port forwarding wizards under Robolectric against UpnpRouterStandIn and
 * WebHostsStandIn, which both report WAN_IP. It also checks SSDP answer filtering, SOAP parsing
 * and the wizard's outcome dialogs in isolation. Each wizard test builds the activity and polls
 * with waitFor until discovery ends. It then feeds a console address through enterConsoleIp and
 * checks the router's action log and mappings, the order of dialog titles, and the saved direct
 * IP. setUp clears the SsdpDiscovery, PortForwardingController and PreferenceManager singletons so
 * each test starts anew, and tearDown stops the servers.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

import app.model.ErrorCode;
import app.net.DatagramMessage;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;
import app.soap.response.ErrorResponse;
import app.soap.response.ExternalIpResponse;
import app.soap.response.PortMappingResponse;
import app.tasks.PortForwardingController;
import app.upnp.SsdpDiscovery;
import app.upnp.UpnpGateway;
import net.evdelix.client.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import upnprouter.UpnpRouterStandIn;
import webhosts.WebHostsStandIn;

/** Jobs 11 and 19: the port forwarding wizard on the router and IP echo stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PortForwardingTest {
    /**
     * WAN_IP is given to both servers when they start, so it is the external address the wizard
     * should find and save. CONSOLE is the address typed into the IP dialog, and every router
     * mapping must point at it.
     */
    private static final String WAN_IP = "203.0.113.7";
    private static final String CONSOLE = "192.168.1.50";

    private WebHostsStandIn webHosts;
    private UpnpRouterStandIn router;

    @Before
    public void setUp() throws Exception {
        webHosts = WebHostsStandIn.start(WAN_IP);
        // Setting SsdpDiscovery.instance to null makes the next use build a new discovery object
        // instead of reusing one from an earlier test.
        SsdpDiscovery.instance = null;
        router = UpnpRouterStandIn.start(WAN_IP);
        // The controller and preference singletons are cleared the same way, so an earlier test's
        // task or saved direct IP cannot leak in; the asserts that getSavedDirectIp is "" rely on
        // this.
        PortForwardingController.instance = null;
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    @After
    public void tearDown() {
        // router is null when noRouterRetriesThenTellsAndFinishes has already stopped it.
        if (router != null) router.stop();
        webHosts.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // waitFor polls for up to 60 seconds. Each pass runs the main looper's pending work, so
        // callbacks posted from other threads land, then sleeps 20 ms. The final assert fails the
        // test if the condition is still false at the deadline.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void ok(AlertDialog dialog) {
        // ok presses the positive button and drains the looper, so any next dialog is already
        // shown when the caller reads wizard.dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Clicks the wizard's retry button and answers the IP dialog it starts with ip. */
    private static void enterConsoleIp(Activity wizard, int retryId) {
        wizard.findViewById(retryId).performClick();
        // The retry button must start EnterIpDialogActivity, and the dialog is built from that
        // very intent so its result can be matched back to it.
        Intent started = shadowOf(wizard).getNextStartedActivity();
        assertEquals(EnterIpDialogActivity.class.getName(), started.getComponent().getClassName());
        EnterIpDialogActivity dialog = Robolectric.buildActivity(EnterIpDialogActivity.class, started).setup().get();
        // An octet of 300 is out of range, so Done must show error_invalid_ip_address and leave
        // the dialog open; only the valid CONSOLE address finishes it.
        dialog.ipField.setText("192.168.1.300");
        dialog.findViewById(R.id.enter_ip_done).performClick();
        assertEquals(dialog.getString(R.string.error_invalid_ip_address), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isFinishing());
        dialog.ipField.setText(CONSOLE);
        dialog.findViewById(R.id.enter_ip_done).performClick();
        assertTrue(dialog.isFinishing());
        // Robolectric does not deliver the result on its own, so the dialog's result intent is
        // handed to the wizard as the answer to the started request.
        shadowOf(wizard).receiveResult(started, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
    }

    private void assertRouterMapsConsole() {
        // Each key is the protocol and then the external port. If a key is missing, get returns
        // null and the test fails with a NullPointerException rather than an assertion message.
        for (String key : Arrays.asList("UDP 9002", "TCP 9002", "UDP 3074", "TCP 3074")) {
            assertEquals(key, CONSOLE, router.mappings.get(key).internalClient);
        }
    }

    @Test
    public void phoneWizardForwardsPortsAndSavesDirectIp() throws Exception {
        // UDP 9002 already points at CONSOLE and should be left alone, while TCP 9002 points at
        // another host and should be replaced.
        router.putMapping(new UpnpRouterStandIn.Mapping("UDP", 9002, 9002, CONSOLE, true, "kept", 0));
        router.putMapping(new UpnpRouterStandIn.Mapping("TCP", 9002, 9002, "192.168.1.99", true, "elsewhere", 0));
        PortForwardingActivity wizard = Robolectric.buildActivity(PortForwardingActivity.class).setup().get();
        // The progress layout is hidden once discovery is over, and by then publicIp holds the
        // address reported by the web hosts.
        waitFor(() -> wizard.progressLayout.getVisibility() == View.GONE);
        assertEquals(WAN_IP, wizard.publicIp);

        enterConsoleIp(wizard, R.id.wizardRetryButton);
        waitFor(() -> wizard.dialog != null);
        assertTrue(router.actions.contains("GetExternalIPAddress"));
        // The action log must show the external address read, no add for UDP 9002 because it
        // already matched, and the foreign TCP 9002 entry deleted before the wizard's own add.
        assertFalse(router.actions.contains("AddPortMapping UDP 9002"));
        assertTrue(router.actions.indexOf("DeletePortMapping TCP 9002") < router.actions.indexOf("AddPortMapping TCP 9002"));
        assertRouterMapsConsole();

        // The first dialog after mapping is device_not_online_title. Confirming it leads to the
        // wake error dialog, while the public IP label and the saved direct IP both carry WAN_IP.
        assertEquals(wizard.getString(R.string.device_not_online_title), title(wizard.dialog));
        ok(wizard.dialog);
        assertEquals(wizard.getString(R.string.port_forwarding_wizard_error_title_wake), title(wizard.dialog));
        assertEquals(wizard.getString(R.string.port_forwarding_wizard_public_ip, WAN_IP), wizard.publicIpText.getText().toString());
        assertEquals(WAN_IP, PreferenceManager.getInstance(wizard).getSavedDirectIp());
    }

    @Test
    public void noRouterRetriesThenTellsAndFinishes() throws Exception {
        // With no router to answer SSDP, the retry path still asks for a console address; the
        // result is handed in directly with the IP extra, skipping the dialog screen.
        router.stop();
        router = null;
        PortForwardingActivity wizard = Robolectric.buildActivity(PortForwardingActivity.class).setup().get();
        waitFor(() -> wizard.progressLayout.getVisibility() == View.GONE);
        wizard.findViewById(R.id.wizardRetryButton).performClick();
        shadowOf(wizard).receiveResult(shadowOf(wizard).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(IntentMsg.IP.toString(), CONSOLE));
        waitFor(() -> wizard.dialog != null);
        // title_no_transports_found closes the wizard on OK, and no direct IP is saved.
        assertEquals(wizard.getString(R.string.title_no_transports_found), title(wizard.dialog));
        ok(wizard.dialog);
        assertTrue(wizard.isFinishing());
        assertEquals("", PreferenceManager.getInstance(wizard).getSavedDirectIp());
    }

    @Test
    public void tvWizardForwardsPorts() throws Exception {
        TvPortForwardingActivity wizard = Robolectric.buildActivity(TvPortForwardingActivity.class).setup().get();
        // The TV wizard marks the end of discovery by hiding buttonsLayout. It also uses
        // retry_apmp and currentDialog where the phone screen uses other names.
        waitFor(() -> wizard.buttonsLayout.getVisibility() == View.GONE);
        assertEquals(WAN_IP, wizard.publicIp);
        enterConsoleIp(wizard, R.id.retry_apmp);
        waitFor(() -> wizard.currentDialog != null);
        assertRouterMapsConsole();
        // Success shows port_check_title first and, after OK, ip_address_prompt_title.
        assertEquals(wizard.getString(R.string.port_check_title), title(wizard.currentDialog));
        ok(wizard.currentDialog);
        assertEquals(wizard.getString(R.string.ip_address_prompt_title), title(wizard.currentDialog));
        assertEquals(WAN_IP, PreferenceManager.getInstance(wizard).getSavedDirectIp());
    }

    @Test
    public void ssdpAnswersFilteredByServiceAndLocation() {
        String wanIp = "ST: urn:schemas-upnp-org:service:WANIPConnection:1\r\n";
        // There are three datagrams: an M-SEARCH request, a root-device answer with an unreachable
        // LOCATION, and a WANIPConnection answer at the router. An unreachable WAN location fails
        // the whole scan (checked below), yet only one gateway comes back here. So the first two
        // must be dropped before any description is fetched.
        List<DatagramMessage> answers = Arrays.asList(
                message("M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n" + wanIp),
                message("HTTP/1.1 200 OK\r\nST: upnp:rootdevice\r\nLOCATION: http://127.0.0.1:1/rootDesc.xml\r\n"),
                message("HTTP/1.1 200 OK\r\n" + wanIp + "LOCATION: " + router.location() + "\r\n"));
        // processResponses takes a list of answer batches, and here one batch holds all three.
        PortForwardingResult result = new SsdpDiscovery().processResponses(new ArrayList<>(Collections.singletonList(answers)));
        List<?> gateways = (List<?>) result.value;
        assertEquals(1, gateways.size());
        UpnpGateway gateway = (UpnpGateway) gateways.get(0);
        // The gateway URL equals the router's LOCATION with /rootDesc.xml swapped for /ctl/IPConn,
        // on the same host and port.
        assertEquals(router.location().replace("/rootDesc.xml", "/ctl/IPConn"), gateway.url.toString());
        assertEquals(UpnpRouterStandIn.SERVICE_TYPE, gateway.serviceType);

        // a WAN answer whose description cannot be fetched fails the scan
        List<DatagramMessage> unreachable = Collections.singletonList(message("HTTP/1.1 200 OK\r\n" + wanIp + "LOCATION: http://127.0.0.1:1/rootDesc.xml\r\n"));
        PortForwardingResult failed = new SsdpDiscovery().processResponses(new ArrayList<>(Collections.singletonList(unreachable)));
        assertEquals(ErrorCode.COULD_NOT_GET_SERVICE_LIST, ((ErrorResponse) failed.error).errorCode);
    }

    @Test
    public void soapResponsesParsed() {
        // envelope is a SOAP envelope with one %s for the body, and u binds the u prefix to the
        // router's service type, as action responses do.
        String envelope = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";
        String u = "xmlns:u=\"" + UpnpRouterStandIn.SERVICE_TYPE + "\"";
        // A Fault body with a UPnPError detail becomes an ErrorResponse of ERROR_RESPONSE that
        // carries the numeric errorCode and the errorDescription text.
        ErrorResponse fault = (ErrorResponse) parse(String.format(envelope, "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>714</errorCode><errorDescription>NoSuchEntryInArray</errorDescription></UPnPError></detail></s:Fault>"));
        assertEquals(ErrorCode.ERROR_RESPONSE, fault.errorCode);
        assertEquals(714, fault.code);
        assertEquals("NoSuchEntryInArray", fault.errorDetail);
        ExternalIpResponse external = (ExternalIpResponse) parse(String.format(envelope, "<u:GetExternalIPAddressResponse " + u + "><NewExternalIPAddress>" + WAN_IP + "</NewExternalIPAddress></u:GetExternalIPAddressResponse>"));
        assertEquals(WAN_IP, external.externalIp.getHostAddress());
        PortMappingResponse entry = (PortMappingResponse) parse(String.format(envelope, "<u:GetSpecificPortMappingEntryResponse " + u + "><NewInternalClient>" + CONSOLE + "</NewInternalClient><NewEnabled>1</NewEnabled></u:GetSpecificPortMappingEntryResponse>"));
        assertEquals(CONSOLE, entry.internalClient);
        // The same entry without NewEnabled is not accepted as a PortMappingResponse and yields
        // UNKNOWN_RESPONSE instead.
        assertEquals(ErrorCode.UNKNOWN_RESPONSE, ((ErrorResponse) parse(String.format(envelope, "<u:GetSpecificPortMappingEntryResponse " + u + "><NewInternalClient>" + CONSOLE + "</NewInternalClient></u:GetSpecificPortMappingEntryResponse>"))).errorCode);
    }

    @Test
    public void outcomeDependsOnMappingsAndExternalAddress() throws Exception {
        PortForwardingActivity wizard = Robolectric.buildActivity(PortForwardingActivity.class).setup().get();
        waitFor(() -> wizard.progressLayout.getVisibility() == View.GONE);
        // allOk holds one successful MappingResult per request in
        // PortForwardingActivity.portMappings. conflict is a copy with entry 1 replaced by a 718
        // ConflictInMappingEntry error, so allOk itself is untouched.
        List<MappingResult> allOk = new ArrayList<>();
        for (app.net.PortMappingRequest request : PortForwardingActivity.portMappings) allOk.add(new MappingResult(request));
        List<MappingResult> conflict = new ArrayList<>(allOk);
        conflict.set(1, new MappingResult(new ErrorResponse(ErrorCode.ERROR_RESPONSE, "718", "ConflictInMappingEntry"), PortForwardingActivity.portMappings.get(1)));

        // a router behind another NAT: mapped, but no public address, nothing saved
        assertEquals(wizard.getString(R.string.port_forwarding_wizard_error_title_ll), outcome(wizard, allOk, "10.0.0.2"));
        // Neither outcome saves a direct IP.
        assertEquals("", PreferenceManager.getInstance(wizard).getSavedDirectIp());
        // a refused mapping
        assertEquals(wizard.getString(R.string.port_forwarding_wizard_error_title), outcome(wizard, conflict, WAN_IP));
        assertEquals("", PreferenceManager.getInstance(wizard).getSavedDirectIp());
    }

    private static String outcome(PortForwardingActivity wizard, List<MappingResult> results, String externalIp) throws Exception {
        // outcome calls the discovery listener the way the mappings task would, idles so the
        // result dialog shows, confirms it, and returns the title of the dialog that follows. The
        // same wizard serves both calls, so each call reads the dialog its own confirm brought up.
        wizard.discoveryListener.onMappingsFinished(results, new ExternalIpResult(InetAddress.getByName(externalIp)));
        shadowOf(Looper.getMainLooper()).idle();
        ok(wizard.dialog);
        return title(wizard.dialog);
    }

    private static DatagramMessage message(String text) {
        // The extra CRLF ends the header block with the blank line that HTTP-style messages use
        // after their headers.
        return new DatagramMessage((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    private static ByteUtil parse(String xml) {
        // parse feeds UTF-8 bytes to ByteUtil.parseSoapResponse, and each test casts the result to
        // the response type it expects.
        return ByteUtil.parseSoapResponse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
