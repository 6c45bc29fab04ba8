/*
 * Tests WebRtcGamepadActivity, where the screen itself is the controller and no video is shown.
 * Both tests use RemotePlayTest's helpers to start the activity against XboxServiceStandIn with
 * one account and console, and to find and touch overlay views. The first test checks that touches
 * arrive in the console's last input report and that leaving ends the server's play session. The
 * second checks that a saved custom layout decides which controls appear and where.
 * RemotePlayTest.freshPreferences runs before and after each test.
 */
package com.bellarex.xbxplay;

import static com.bellarex.xbxplay.RemotePlayTest.find;
import static com.bellarex.xbxplay.RemotePlayTest.gsToken;
import static com.bellarex.xbxplay.RemotePlayTest.lastIs;
import static com.bellarex.xbxplay.RemotePlayTest.start;
import static com.bellarex.xbxplay.RemotePlayTest.touch;
import static com.bellarex.xbxplay.RemotePlayTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import com.bellarex.customgamepad.common.component.VibrateButton;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.model.GamepadComponentProfileModel;
import com.bellarex.customgamepad.model.GamepadProfileModel;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.webrtc.StandInConsole;

import panel.ActionButtonsView;
import panel.AnalogStickView;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class GamepadModeTest {
    private XboxServiceStandIn server;
    private XboxServiceStandIn.Console console;

    @Before
    public void startServer() throws Exception {
        RemotePlayTest.freshPreferences();
        server = new XboxServiceStandIn();
        server.start();
        server.addAccount("gamer@example.com", "Gamer");
        console = server.addConsole("gamer@example.com", "Living room", "XboxSeriesX", "On");
    }

    @After
    public void stopServer() {
        server.stop();
        RemotePlayTest.freshPreferences();
    }

    /** Job 6: the session without video; the screen's A button, left stick and LB reach the console; exit ends the session. */
    @Test
    public void screenAsGamepadSendsInputAndExitEndsSession() throws Exception {
        ActivityController<WebRtcGamepadActivity> controller = start(WebRtcGamepadActivity.class, gsToken(server, "gamer@example.com"), server, console);
        WebRtcGamepadActivity activity = controller.get();
        StandInConsole xbox = StandInConsole.latest();
        View root = activity.findViewById(android.R.id.content);
        // No SurfaceView anywhere under the content view means no video surface was built.
        assertEquals(0, RemotePlayTest.findAll(root, SurfaceView.class).size());

        // The child with id 16 in the first ActionButtonsView is pressed at its centre; the last
        // report must hold exactly button bit 16.
        touch(find(root, ActionButtonsView.class, 0).findViewById(16), MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        waitFor(() -> lastIs(xbox, r -> r.buttons == 16));
        View leftStick = find(root, AnalogStickView.class, 0);
        // Down at 0.5, 0.5, then moved to 0.35, 0.65; both stick axes in the last report must then
        // read -16383.
        touch(leftStick, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
        touch(leftStick, MotionEvent.ACTION_MOVE, 0.35f, 0.65f);
        waitFor(() -> lastIs(xbox, r -> r.leftStickX == -16383 && r.leftStickY == -16383));
        // Presses each VibrateButton whose key code is 4096 while A stays held. The report must
        // then be 16 | 4096 = 4112, with the right stick and the left trigger still at 0.
        for (VibrateButton button : RemotePlayTest.findAll(root, VibrateButton.class)) {
            if (button.config.keyCode == 4096) {
                touch(button, MotionEvent.ACTION_DOWN, 0.5f, 0.5f);
            }
        }
        waitFor(() -> lastIs(xbox, r -> r.buttons == (16 | 4096) && r.rightStickX == 0 && r.leftTrigger == 0));

        // Captured before leaving, because the ended flag of the server's only play session is
        // checked after the activity is destroyed.
        XboxServiceStandIn.PlaySession session = server.playSessions.values().iterator().next();
        activity.onBackPressed();
        // Back asks for confirmation; clicking the positive button and idling must leave the
        // activity finishing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        waitFor(() -> session.ended);
    }

    /** Job 10: the layout saved and made active in the editor is the one the screen builds: its stick where the profile put it, nothing else. */
    @Test
    public void activeLayoutBuildsTheOverlay() throws Exception {
        // Fully qualified because two classes are named PreferenceManager: the customgamepad one
        // stores profiles, and the app's one stores which profile is active.
        com.bellarex.customgamepad.preference.PreferenceManager layouts = com.bellarex.customgamepad.preference.PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        layouts.createProfile("Pad1");
        // Profile Pad1 has a 640 by 360 base and one JOYSTICK_MAIN placed at 120, 80 and 150 wide.
        layouts.saveProfilePreferences("Pad1", new GamepadProfileModel(640, 360, Collections.singletonList(
                new GamepadComponentProfileModel(120, 80, 150, 150, 150, 150, GamepadComponentType.JOYSTICK_MAIN))));
        com.bellarex.xbxplay.preference.PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveGamepadLayoutValue("Pad1");
        ActivityController<WebRtcGamepadActivity> controller = start(WebRtcGamepadActivity.class, gsToken(server, "gamer@example.com"), server, console);
        View root = controller.get().findViewById(android.R.id.content);
        AnalogStickView stick = find(root, AnalogStickView.class, 0);
        // Exactly one stick and no action buttons, so only the profile's component is built. The
        // stick sits directly in rootLayout, at the profile's 120 and 80 measured inside its
        // padding.
        assertEquals(1, RemotePlayTest.findAll(root, AnalogStickView.class).size());
        assertEquals(0, RemotePlayTest.findAll(root, ActionButtonsView.class).size());
        assertEquals(controller.get().rootLayout, stick.getParent());
        assertEquals(120, stick.getLeft() - controller.get().rootLayout.getPaddingLeft());
        assertEquals(80, stick.getTop() - controller.get().rootLayout.getPaddingTop());
        assertEquals(150, stick.getWidth());
        controller.pause().stop().destroy();
    }
}
