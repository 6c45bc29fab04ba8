/*
 * Drives the native USB gamepad path in two ways. streamScreenDrivesDualShock4AndDualSense
 * attaches a DualShock4Pad and a DualSensePad through the shadowed UsbManager, binds a real
 * UsbService and starts WebRtcRemotePlayActivity against XboxServiceStandIn. It then follows
 * permission, interface claim, light bar, input and rumble through StandInConsole.
 * bothPadsParseTheirReportsToTheSameXboxState skips the service and feeds each pad's raw report
 * into its own parser. setUp gives each test a started server with one account and one powered-on
 * console, and startStream and waitFor bridge the asynchronous session start.
 */
package com.bellarex.nativegamepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.bellarex.xbxplay.WebRtcRemotePlayActivity;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.webrtc.StandInConsole;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.compat.Callback;
import app.compat.DeviceError;
import app.usb.dualshock.AbstractReportDevice;
import app.usb.dualshock.ControllerState;
import app.usb.dualshock.ControllerType;
import app.usb.dualshock.DualSenseUsbDevice;
import app.usb.dualshock.DualShockDevice;
import usbpad.DualSensePad;
import usbpad.DualShock4Pad;
import usbpad.ShadowStandInUsbDeviceConnection;
import usbpad.ShadowStandInUsbManager;
import usbpad.SonyUsbPad;
import xboxservice.XboxServiceStandIn;

/**
 * Landscape, with the two usbpad shadows replacing UsbManager and UsbDeviceConnection so the test
 * itself can attach, detach and grant permission to pads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = {ShadowStandInUsbManager.class, ShadowStandInUsbDeviceConnection.class})
public class UsbPadTest {
    private XboxServiceStandIn server;
    private XboxServiceStandIn.Console console;

    @Before
    public void setUp() throws Exception {
        // Clears the static managerInstance by reflection so a PreferenceManager kept from an
        // earlier test in the same process is not reused.
        Field field = PreferenceManager.class.getDeclaredField("managerInstance");
        field.setAccessible(true);
        field.set(null, null);
        server = new XboxServiceStandIn();
        server.start();
        server.addAccount("gamer@example.com", "Gamer");
        console = server.addConsole("gamer@example.com", "Living room", "XboxSeriesX", "On");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Job 8: with native_gamepad_mode on, the stream screen binds UsbService, which asks for each pad's permission,
     *  claims it and sets its light bar; a pressed button and a moved stick reach the console's input reports and
     *  the console's rumble reaches both pads. */
    @Test
    public void streamScreenDrivesDualShock4AndDualSense() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit, which is synchronous, so both settings exist before the stream
        // screen starts. The colour is stored as ARGB 0xFF3366CC, and the pads must later show
        // 0x3366CC, its RGB bytes only.
        app.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putBoolean("USE_NATIVE_GAMEPAD_MODE", true).putInt("NATIVE_GAMEPAD_LIGHT_BAR_COLOR", 0xFF3366CC).commit();
        ShadowStandInUsbManager usb = Shadow.extract(app.getSystemService(UsbManager.class));
        SonyUsbPad ds4 = new DualShock4Pad();
        SonyUsbPad dualSense = new DualSensePad();
        usb.attach(app, ds4, false);
        usb.attach(app, dualSense, false);
        ServiceController<UsbService> service = Robolectric.buildService(UsbService.class).create();
        // Registers this service's binder for UsbService's component, so the stream screen's bind
        // reaches the same instance that the test destroys at the end.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.get().onBind(null));

        ActivityController<WebRtcRemotePlayActivity> stream = startStream();
        // answerPermission must return 1 for each pad. Only after both grants must the stream
        // screen hold two nativeSessions, one per pad, each with exactly interface 3 claimed.
        assertEquals(1, usb.answerPermission(app, ds4, true));
        assertEquals(1, usb.answerPermission(app, dualSense, true));
        waitFor(() -> stream.get().nativeSessions.size() == 2);
        for (SonyUsbPad pad : new SonyUsbPad[]{ds4, dualSense}) {
            assertEquals(List.of(3), pad.claimedInterfaces);
            assertEquals(0x3366CC, pad.lightBarColor());
        }

        StandInConsole session = StandInConsole.latest();
        // One pad presses CROSS while the other pushes left stick X from centre 128 to 255. The
        // wait passes only when a single report carries both bit 0x10 and the 16-bit maximum
        // 32767, so the two pads' input has been merged into one report.
        ds4.setButton(SonyUsbPad.Button.CROSS, true);
        dualSense.setSticks(255, 128, 128, 128);
        waitFor(() -> session.getGamepadReports().stream().anyMatch(r -> (r.buttons & 0x10) != 0 && r.leftStickX == 32767));

        // After one rumble command from the console, both models must report motor values 127 and
        // 255, in that order.
        session.sendRumble(100, 50, 0, 0, 500, 0, 0);
        waitFor(() -> rumbling(ds4) && rumbling(dualSense));
        assertArrayEquals(new int[]{127, 255}, ds4.rumble());
        assertArrayEquals(new int[]{127, 255}, dualSense.rumble());

        // Unplugging one pad must drop exactly one session. Closing the stream and then destroying
        // the service must leave the other pad closed.
        usb.detach(ds4);
        waitFor(() -> stream.get().nativeSessions.size() == 1);
        stream.pause().stop().destroy();
        service.destroy();
        assertFalse(dualSense.open);
    }

    // Motors are null until a rumble reaches the pad; OR-ing both values gives nonzero if either
    // motor runs.
    private static boolean rumbling(SonyUsbPad pad) {
        int[] motors = pad.rumble();
        return motors != null && (motors[0] | motors[1]) != 0;
    }

    /** Both pads' input reports give the same Xbox state for the same presses: face and shoulder buttons, hat,
     *  triggers (L2 and R2 not swapped) and sticks with their dead zone; short reports are dropped. */
    @Test
    public void bothPadsParseTheirReportsToTheSameXboxState() {
        List<ControllerState> events = new ArrayList<>();
        Callback listener = new Callback() {
            public void onEvent(int code, ControllerState state) { events.add(state); }
            public void onResult(DeviceError error) { }
            public void onReset() { }
            public void addCallback2(AbstractReportDevice device) { }
            public void removeCallback(AbstractReportDevice device) { }
        };
        SonyUsbPad ds4Pad = new DualShock4Pad();
        SonyUsbPad dualSensePad = new DualSensePad();
        AbstractReportDevice ds4 = new DualShockDevice(ds4Pad.usbDevice, null, 1, listener, 0, ControllerType.XBOX);
        AbstractReportDevice dualSense = new DualSenseUsbDevice(dualSensePad.usbDevice, null, 2, listener, 0, false, ControllerType.XBOX);
        // Pairs each pad model with its own parser, so the same presses and the same asserts apply
        // to both.
        Object[][] pads = {{ds4Pad, ds4}, {dualSensePad, dualSense}};
        for (Object[] pair : pads) {
            SonyUsbPad pad = (SonyUsbPad) pair[0];
            AbstractReportDevice device = (AbstractReportDevice) pair[1];
            // Five pressed buttons, hat 3, L2 full with R2 released, left stick at X 0 and Y 130,
            // and right stick at X 128 and Y 255.
            for (SonyUsbPad.Button button : new SonyUsbPad.Button[]{SonyUsbPad.Button.TRIANGLE, SonyUsbPad.Button.SQUARE,
                    SonyUsbPad.Button.L1, SonyUsbPad.Button.OPTIONS, SonyUsbPad.Button.R3}) {
                pad.setButton(button, true);
            }
            pad.setDpad(3);
            pad.setTriggers(255, 0);
            pad.setSticks(0, 130, 128, 255);
            // Cleared first so the checks see only this pad. A report cut to its first 63 bytes
            // must yield no event, while the full report must yield one.
            events.clear();
            device.parseReport(ByteBuffer.wrap(pad.inputReport(), 0, 63).order(ByteOrder.LITTLE_ENDIAN));
            assertTrue(events.isEmpty());
            device.parseReport(ByteBuffer.wrap(pad.inputReport()).order(ByteOrder.LITTLE_ENDIAN));
            ControllerState state = events.get(0);
            String name = pad.productName;
            // Builds one mask by OR-ing the key of each entry whose value is true.
            int pressed = 0;
            for (int i = 0; i < state.buttons.size(); i++) {
                pressed |= state.buttons.valueAt(i) ? state.buttons.keyAt(i) : 0;
            }
            // The expected mask is 0x90C4, one bit for each of the five pressed buttons; the
            // product name labels a failure.
            assertEquals(name, 0x80 | 0x40 | 0x1000 | 0x4 | 0x8000, pressed);
            assertEquals(name, ControllerState.ButtonAction.RIGHT_DOWN, state.dpad);
            // L2 at 255 gives left 1 and R2 at 0 gives right 0, so the triggers are not swapped.
            // Left X 0 gives -1 and right Y 255 gives 1, while left Y 130, two steps off centre
            // 128, falls in the dead zone and gives exactly 0.
            assertEquals(name, 1f, state.triggers.left, 0f);
            assertEquals(name, 0f, state.triggers.right, 0f);
            assertEquals(name, -1f, state.sticks.leftX, 0f);
            assertEquals(name, 0f, state.sticks.leftY, 0f);
            assertEquals(name, 1f, state.sticks.rightY, 0f);
        }
    }

    // Maps the token gs-usb-token to the account in the server's private gsTokens map, so the
    // stream screen can use it without a sign-in. It then waits for a console session beyond the
    // count taken before the start, and for the activity's connected flag.
    private ActivityController<WebRtcRemotePlayActivity> startStream() throws Exception {
        Field tokens = XboxServiceStandIn.class.getDeclaredField("gsTokens");
        tokens.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> gsTokens = (Map<String, Object>) tokens.get(server);
        gsTokens.put("gs-usb-token", server.account("gamer@example.com"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebRtcRemotePlayActivity.class)
                .putExtra(IntentMsg.IS_TV_DEVICE.toString(), false)
                .putExtra(IntentMsg.XBOX_GS_TOKEN.toString(), "gs-usb-token")
                .putExtra(IntentMsg.XBOX_BASE_URI.toString(), server.baseUrl())
                .putExtra(IntentMsg.XBOX_PLAY_PATH.toString(), XboxServiceStandIn.PLAY_PATH)
                .putExtra(IntentMsg.XBOX_SERVER_ID.toString(), console.serverId);
        int before = StandInConsole.sessions().size();
        ActivityController<WebRtcRemotePlayActivity> controller = Robolectric.buildActivity(WebRtcRemotePlayActivity.class, intent).setup();
        waitFor(() -> StandInConsole.sessions().size() > before && controller.get().connected);
        return controller;
    }

    // Runs up to 200 rounds of idling the main looper, so work posted from other threads gets run,
    // then sleeping 50 ms, about ten seconds in all. The final idle and assert turn a timeout into
    // a test failure.
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
