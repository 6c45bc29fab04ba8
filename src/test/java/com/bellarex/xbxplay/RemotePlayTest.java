/*
 * Runs the WebRTC stream screen under Robolectric against XboxServiceStandIn and StandInConsole.
 * It checks that overlay touches, the top button panel and a remapped controller key become
 * gamepad reports the console receives, and that rumble reaches the vibrator. It also checks that
 * exit and repeated keep-alive failures end the session. Other tests drive WebRtcClient alone to
 * check the offer SDP and the byte layout of an input report. Each test starts with fresh
 * preference singletons and a server holding one account and one console; start waits for the
 * handshake, and waitFor polls the main looper while work runs on other threads.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bellarex.customgamepad.common.component.GamepadButtonPanel;
import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.customgamepad.preference.PreferenceManager;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClient;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClientListener;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.XBoxIceCandidate;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.MappingModel;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StandInConsole;

import gamepad.GamepadState;
import panel.ActionButtonsView;
import panel.AnalogStickView;
import panel.DirectionPadView;
import panel.ShoulderButtonView;
import settings.StreamSettings;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class RemotePlayTest {
    private XboxServiceStandIn server;
    private XboxServiceStandIn.Console console;

    @Before
    public void startServer() throws Exception {
        // Preferences are cleared before the server starts and again after it stops, so no test
        // sees settings saved by another.
        freshPreferences();
        server = new XboxServiceStandIn();
        server.start();
        server.addAccount("gamer@example.com", "Gamer");
        console = server.addConsole("gamer@example.com", "Living room", "XboxSeriesX", "On");
    }

    @After
    public void stopServer() {
        server.stop();
        freshPreferences();
    }

    /** The preference singletons read this test's (empty) preferences, not an earlier test's. */
    static void freshPreferences() {
        // Both the app's and the customgamepad PreferenceManager keep a static managerInstance,
        // and setting it to null makes the next getInstance build a new one.
        ReflectionHelpers.setStaticField(com.bellarex.xbxplay.preference.PreferenceManager.class, "managerInstance", null);
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
    }

    /** Job 5: the session comes up, the overlay's A button, right stick and left trigger and the top panel's View button and the four-way d-pad reach the console, exit ends the session. */
    @Test
    public void remotePlaySendsOverlayInputAndExitEndsSession() throws Exception {
        PreferenceManager pads = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        // Four-direction mode is saved before the screen starts, so the d-pad check below can tell
        // up from up-left.
        pads.digitalPadModel.setEightDirections(false);
        pads.saveDigitalPadPreferences();
        // gsToken registers a token on the server. start returns once the console has a new
        // session with a finished handshake and at least one input report.
        ActivityController<WebRtcRemotePlayActivity> controller = start(WebRtcRemotePlayActivity.class, gsToken(server, "gamer@example.com"), server, console);
        WebRtcRemotePlayActivity activity = controller.get();
        StandInConsole xbox = StandInConsole.latest();
        ViewGroup overlay = activity.findViewById(R.id.gamepad_overlay);

        // The button's view id is the bit the report is expected to carry: touching the view with
        // id 16 must make buttons equal 16.
        touch(find(overlay, ActionButtonsView.class, 0).findViewById(16), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        waitFor(() -> lastIs(xbox, r -> r.buttons == 16));
        View rightStick = find(overlay, AnalogStickView.class, 1);
        // A press at the centre followed by a move to 0.65, 0.35 pushes the stick right and up by
        // 15 percent of its size. The console must see 16383 on both axes, so an upward drag
        // counts as positive Y.
        touch(rightStick, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(rightStick, MotionEvent.ACTION_MOVE, 0.65f, 0.35f);
        waitFor(() -> lastIs(xbox, r -> r.rightStickX == 16383 && r.rightStickY == 16383));
        // The shoulder view with id 65536 must drive the left trigger to 65535. Bit 16 stays held
        // because no ACTION_UP was sent for it.
        touch(find(overlay, ShoulderButtonView.class, 0).findViewById(65536), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        waitFor(() -> lastIs(xbox, r -> r.leftTrigger == 65535));
        // The last report still has bit 16, and the left stick and right trigger are still 0, so
        // each control changed only its own field.
        StandInConsole.GamepadReport report = last(xbox);
        assertEquals(16, report.buttons);
        assertEquals(0, report.leftStickX);
        assertEquals(0, report.rightTrigger);

        // the Xbox panel docked at the top: its handle closes and opens it, its View button is held and released
        GamepadButtonPanel panel = activity.gamepadButtonPanel;
        // Each click on the handle toggles the container, and one second of looper time lets the
        // hide or show finish before visibility is read.
        panel.getPanelButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, panel.containerLayout.getVisibility());
        panel.getPanelButton().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View viewButton = panel.findViewById(8);
        // getGlobalVisibleRect is true only when the View button is at least partly on screen, so
        // the touch below lands on a shown button.
        assertTrue(viewButton.getGlobalVisibleRect(new Rect()));
        touch(viewButton, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        // Holding it with 16 still down gives 16 | 8 = 24, and releasing it clears only bit 8.
        waitFor(() -> lastIs(xbox, r -> r.buttons == (16 | 8)));
        touch(viewButton, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        waitFor(() -> lastIs(xbox, r -> r.buttons == 16));

        // the four-way d-pad: a touch 5 degrees above the up-left diagonal is up (256)
        View dpad = find(overlay, DirectionPadView.class, 0);
        // An angle of 230 degrees gives dx = 0.4 cos 230 ≈ -0.257 and dy = 0.4 sin 230 ≈ -0.306.
        // Since screen y grows downward, this points up-left, 5 degrees past the 225-degree
        // diagonal toward up. Scaling dy by width over height measures both offsets in widths, so
        // the angle holds on a non-square view.
        float dx = (float) (0.4 * Math.cos(Math.toRadians(230))), dy = (float) (0.4 * Math.sin(Math.toRadians(230)));
        touch(dpad, MotionEvent.ACTION_DOWN, 0.5f + dx, 0.5f + dy * dpad.getWidth() / dpad.getHeight());
        // The expected bits are 16 | 256 = 272.
        waitFor(() -> lastIs(xbox, r -> r.buttons == (16 | 256)));
        touch(dpad, MotionEvent.ACTION_UP, 0.5f, 0.5f);
        waitFor(() -> lastIs(xbox, r -> r.buttons == 16));

        XboxServiceStandIn.PlaySession session = server.playSessions.values().iterator().next();
        // Waiting for a keep-alive shows the session's timer ran before the exit below.
        waitFor(() -> session.keepAlives > 0);
        activity.onBackPressed();
        // Back brings up a confirmation, and OK finishes the activity. The lifecycle is then
        // driven to destroy before waiting for the server to mark the session ended.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> session.ended);
    }

    /** Job 7: a controller's A key, remapped to B by the selected profile, reaches the console; its rumble reaches the vibrator. */
    @Test
    @Config(shadows = ControllerWithoutMotors.class)
    public void controllerKeyWithProfileAndRumble() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A gamepad with id 7 and descriptor pad-7 is registered, and the mapping profile below
        // uses the same pad-7 as its first argument.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder().setId(7)
                .setName("Pad").setDescriptor("pad-7").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        com.bellarex.xbxplay.preference.PreferenceManager preferences = com.bellarex.xbxplay.preference.PreferenceManager.getInstance(context);
        Map<GamepadMappingInput, List<Integer>> buttons = new HashMap<>();
        // B_BUTTON is mapped to KEYCODE_BUTTON_A, and the profile is saved and then selected by
        // its name.
        buttons.put(GamepadMappingInput.B_BUTTON, Collections.singletonList(KeyEvent.KEYCODE_BUTTON_A));
        preferences.saveGamepadMappingPreferences(new MappingModel("pad-7", "Swapped", buttons, new HashMap<>(), new HashMap<>()));
        preferences.saveGamepadMappingValue("Swapped");
        // Vibration sensor emulation is on, and ControllerWithoutMotors reports no vibrator ids
        // for the pad, so the rumble is checked on the phone's own Vibrator.
        PreferenceManager.getInstance(context).vibrationSensorModel.setEmulateVibrationSensor(true);
        PreferenceManager.getInstance(context).saveVibrationSensorPreferences();
        ActivityController<WebRtcRemotePlayActivity> controller = start(WebRtcRemotePlayActivity.class, gsToken(server, "gamer@example.com"), server, console);
        StandInConsole xbox = StandInConsole.latest();

        long now = SystemClock.uptimeMillis();
        // Device id 7 ties the key event to the registered pad, and the console must then see
        // buttons equal to 32.
        controller.get().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, 304, 0, InputDevice.SOURCE_GAMEPAD));
        waitFor(() -> lastIs(xbox, r -> r.buttons == 32));
        // The fifth argument, 300, is the duration the vibrator must report.
        xbox.sendRumble(100, 50, 0, 0, 300, 0, 0);
        ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        waitFor(() -> vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
        controller.pause().stop().destroy();
    }

    /** The offer's SDP gets b=AS:<bitrate> after the video section's c= line from 3000 up, and stereo Opus when asked. */
    @Test
    public void offerSdpPatchedForBitrateAndStereo() throws Exception {
        // Only the bitrate and the last flag differ between the two settings. 8000 with the flag
        // set gets b=AS:8000 and stereo=1, while 2000 with it clear gets neither.
        String patched = offer(new StreamSettings(1280, 720, 8000, true, false, false, true));
        // (?s) lets .* cross CRLFs. The pattern pins b=AS directly after the video section's c=
        // line and before its first a= line.
        assertTrue(patched, patched.matches("(?s).*\r\nm=video [^\r]*\r\nc=IN IP4 0\\.0\\.0\\.0\r\nb=AS:8000\r\na=.*"));
        assertTrue(patched.contains("useinbandfec=1;stereo=1"));
        String plain = offer(new StreamSettings(1280, 720, 2000, true, false, false, false));
        assertFalse(plain.contains("b=AS:"));
        assertFalse(plain.contains("stereo=1"));
    }

    /** A gamepad state goes out as type 2, sequence, time, count 1, then index, buttons, LX, LY, RX, RY, LT, RT little-endian and 8 zero bytes. */
    @Test
    public void inputReportEncoding() throws Exception {
        ClientEvents events = new ClientEvents();
        WebRtcClient client = new WebRtcClient(events, RuntimeEnvironment.getApplication(), org.webrtc.EglBase.create(),
                new StreamSettings(1280, 720, -1, true, false, false, false));
        client.startConnection();
        waitFor(() -> events.offer != null);
        // The remote offer is a minimal SDP with audio, video and an SCTP data channel section,
        // and its callback sets answered once it is applied.
        client.setRemoteSdpOffer("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 102\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n", applied -> events.answered = applied);
        waitFor(() -> events.answered);
        // One host candidate followed by end-of-candidates is enough for the console to finish the
        // handshake and log its first input reports.
        client.setRemoteIceCandidates(Arrays.asList(new XBoxIceCandidate("a=candidate:1 1 UDP 100 127.0.0.1 9002 typ host ", "iceCandidate", "0", "0"),
                new XBoxIceCandidate("a=end-of-candidates", "iceCandidate", "0", "0")));
        StandInConsole xbox = StandInConsole.latest();
        waitFor(() -> xbox.isHandshakeDone() && xbox.getInputReportCount() > 0);
        GamepadState state = new GamepadState();
        // The values make the encoding visible: 0x8012 is a negative short, -2 and -32767 exercise
        // two's complement, and 65535 fills the unsigned trigger.
        state.buttons = (short) 0x8012;
        state.leftStickX = -2;
        state.leftStickY = 0x1234;
        state.rightStickX = 32767;
        state.rightStickY = -32767;
        state.leftTrigger = 65535;
        state.rightTrigger = 0x0102;
        client.offerGamepadState(state);
        // The wait is for exactly one gamepad report, so the last message on the input channel is
        // that report.
        waitFor(() -> xbox.getGamepadReports().size() == 1);
        List<byte[]> sent = xbox.getPeerConnection().getDataChannel("input").sentMessages();
        byte[] report = sent.get(sent.size() - 1);
        client.stopConnection();
        // Byte 0 is the type, and bytes 1 to 4 hold the sequence, which equals the number of
        // messages sent on the channel so far. Bytes 13 onward are checked below, which leaves 5
        // to 12 for the time.
        assertEquals(2, report[0]);
        assertEquals(sent.size(), ByteBuffer.wrap(report, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        // Byte 13 is the count 1 and byte 14 the index 0. Then come 0x8012 as 12 80, -2 as fe ff,
        // 0x1234 as 34 12, 32767 as ff 7f, -32767 (0x8001) as 01 80, 65535 as ff ff and 0x0102 as
        // 02 01, followed by 8 zero bytes.
        assertArrayEquals(new byte[] {1, 0, 0x12, (byte) 0x80, (byte) 0xfe, (byte) 0xff, 0x34, 0x12, (byte) 0xff, 0x7f, 0x01, (byte) 0x80,
                (byte) 0xff, (byte) 0xff, 0x02, 0x01, 0, 0, 0, 0, 0, 0, 0, 0}, Arrays.copyOfRange(report, 13, report.length));
    }

    /** Keep-alive failures are borne four times; the fifth ends the stream screen. */
    @Test
    public void fifthKeepAliveFailureEndsStream() throws Exception {
        Intent intent = streamIntent(WebRtcRemotePlayActivity.class, "expired-token", server, console);
        // Only create runs, so no stream starts. The keep-alive task is built by hand for a fixed
        // session path and run on the test thread.
        ActivityController<WebRtcRemotePlayActivity> controller = Robolectric.buildActivity(WebRtcRemotePlayActivity.class, intent).create();
        WebRtcRemotePlayActivity activity = controller.get();
        DelayedRequestTask keepAlive = new DelayedRequestTask(activity, "v5/sessions/home/00000000-0000-0000-0000-000000000000");
        // Four failed runs must leave the screen open and the fifth finishes it; server.requests
        // reaching 5 shows each run sent exactly one request.
        for (int i = 0; i < 4; i++) {
            keepAlive.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        keepAlive.run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertEquals(5, server.requests.size());
        controller.destroy();
    }

    /**
     * ClientEvents records the offer SDP text and whether the remote offer was applied. The fields
     * are volatile so values set from callback threads are seen by waitFor.
     */
    static final class ClientEvents implements WebRtcClientListener {
        volatile String offer;
        volatile boolean answered;

        @Override public void onIceCandidate(IceCandidate iceCandidate) { }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState newState) { }
        @Override public void onSessionDescription(SessionDescription sessionDescription) { offer = sessionDescription.description; }
        @Override public void onSessionDescriptionError(String error) { }
        @Override public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) { }
        @Override public void onRemotePlayNotInitialized() { }
    }

    static String offer(StreamSettings settings) throws Exception {
        // offer starts a connection only long enough to receive the local offer, then stops it and
        // returns the SDP.
        ClientEvents events = new ClientEvents();
        WebRtcClient client = new WebRtcClient(events, RuntimeEnvironment.getApplication(), org.webrtc.EglBase.create(), settings);
        client.startConnection();
        waitFor(() -> events.offer != null);
        client.stopConnection();
        return events.offer;
    }

    /** Robolectric's input manager has no answer for a device's vibrators; a controller without motors has none. */
    @Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
    public static class ControllerWithoutMotors extends ShadowInputManagerGlobal {
        @Implementation
        protected int[] getVibratorIds(int deviceId) {
            // An empty array tells the app that the device has no motors.
            return new int[0];
        }
    }

    /** The console's latest gamepad entry, or null before the first. */
    static StandInConsole.GamepadReport last(StandInConsole xbox) {
        List<StandInConsole.GamepadReport> reports = xbox.getGamepadReports();
        return reports.isEmpty() ? null : reports.get(reports.size() - 1);
    }

    static boolean lastIs(StandInConsole xbox, Predicate<StandInConsole.GamepadReport> test) {
        StandInConsole.GamepadReport report = last(xbox);
        // lastIs is false until the console has logged a first report.
        return report != null && test.test(report);
    }

    /** The n-th view of that type under the parent, depth first. */
    static <V extends View> V find(View parent, Class<V> type, int n) {
        // find throws IndexOutOfBoundsException when there are fewer than n + 1 matches.
        return findAll(parent, type).get(n);
    }

    static <V extends View> List<V> findAll(View parent, Class<V> type) {
        List<V> found = new ArrayList<>();
        collect(parent, type, found);
        return found;
    }

    private static <V extends View> void collect(View view, Class<V> type, List<V> found) {
        // Traversal is pre-order: a view is added before its children, so index 0 is the first
        // match in layout order.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** A finger on the view at a fraction of its size, delivered to the view that owns the control. */
    static void touch(View view, int action, float fx, float fy) {
        View target = view;
        float x = view.getWidth() * fx;
        float y = view.getHeight() * fy;
        // For a button inside ShoulderButtonView or ActionButtonsView, the event goes to the
        // parent, and the child's left and top shift the point into the parent's coordinates. For
        // example, a child at left 40 and width 100 touched at 0.5 gives x = 50 + 40 = 90.
        if (view.getParent() instanceof ShoulderButtonView || view.getParent() instanceof ActionButtonsView) {
            target = (View) view.getParent();
            x += view.getLeft();
            y += view.getTop();
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The gsToken the xHome login would have issued for the account. */
    @SuppressWarnings("unchecked")
    static String gsToken(XboxServiceStandIn server, String login) throws Exception {
        // gsTokens is private, so reflection writes the token straight into the server's map, tied
        // to the account, without going through a login.
        Field tokens = XboxServiceStandIn.class.getDeclaredField("gsTokens");
        tokens.setAccessible(true);
        ((Map<String, Object>) tokens.get(server)).put("gs-test-token", server.account(login));
        return "gs-test-token";
    }

    /** Starts the stream screen with the extras the home screen puts on its intent and waits for the handshake. */
    static <T extends Activity> ActivityController<T> start(Class<T> screen, String gsToken, XboxServiceStandIn server,
                                                            XboxServiceStandIn.Console console) throws Exception {
        Intent intent = streamIntent(screen, gsToken, server, console);
        // Counting sessions first makes the wait insist on a new session rather than one left by
        // an earlier start.
        int before = StandInConsole.sessions().size();
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The wait also requires splash_container to be gone from the layout, besides the
        // handshake and a first input report.
        waitFor(() -> StandInConsole.sessions().size() > before && StandInConsole.latest().isHandshakeDone()
                && StandInConsole.latest().getInputReportCount() > 0 && controller.get().findViewById(R.id.splash_container) == null);
        return controller;
    }

    static Intent streamIntent(Class<? extends Activity> screen, String gsToken, XboxServiceStandIn server, XboxServiceStandIn.Console console) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra(IntentMsg.IS_TV_DEVICE.toString(), false);
        intent.putExtra(IntentMsg.XBOX_GS_TOKEN.toString(), gsToken);
        intent.putExtra(IntentMsg.XBOX_BASE_URI.toString(), server.baseUrl());
        intent.putExtra(IntentMsg.XBOX_PLAY_PATH.toString(), XboxServiceStandIn.PLAY_PATH);
        intent.putExtra(IntentMsg.XBOX_SERVER_ID.toString(), console.serverId);
        return intent;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This waitFor makes up to 200 passes of a looper idle plus a 50 ms sleep, about 10
        // seconds. It then idles once more so work posted around the last change runs before the
        // final assert.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
