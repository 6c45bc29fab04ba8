/*
 * These Robolectric tests cover the gamepad mapping flow: HomeActivity's drawer item starts
 * MappingActivity, an intro dialog is confirmed, and a profile name comes back from
 * EnterMappingProfileNameDialogActivity. Key and joystick events from a registered test pad then
 * walk the activity through its 21 pages until a MappingModel is saved. setUp clears the
 * PreferenceManager singleton, registers the pad (id PAD, descriptor DESCRIPTOR, with stick, hat
 * and trigger ranges) and writes the same settings values HomeTest uses. The press and axes
 * helpers send events through the activity's dispatch methods and idle the main looper after each.
 * reloadedPreferences drops the singleton again, so assertions read what was actually stored.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputEvent;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * The shadow below replaces Robolectric's InputManagerGlobal shadow for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MappingTest.ShadowPadInputManagerGlobal.class)
public class MappingTest {
    /** Robolectric's input service answers a device's vibrator ids with null; a pad without vibrators answers none. */
    @Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false, minSdk = 34)
    public static class ShadowPadInputManagerGlobal extends ShadowInputManagerGlobal {
        /**
         * Applies only from API 34, per minSdk in the annotation above; lower levels keep the
         * default shadow behaviour.
         */
        @Implementation
        protected int[] getVibratorIds(int deviceId) {
            return new int[0];
        }
    }

    /**
     * Used as the device id in every KeyEvent and MotionEvent sent by the helpers, and to look up
     * the registered device, so each event resolves to this pad.
     */
    private static final int PAD = 7;
    /**
     * The saved profile's descriptor is expected to equal this value, which ties a profile to the
     * pad and decides whether a second mapping counts as an overwrite.
     */
    private static final String DESCRIPTOR = "usb-pad-7";
    /** Key codes of the 13 button pages (B A X Y Menu View LB RB LT RT L3 R3 Xbox); 0 = the page's trigger axis. */
    private static final int[] KEYS = {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_R1, 0, 0, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_MODE};

    @Before
    public void setUp() throws Exception {
        // Same reset as reloadedPreferences: dropping the cached singleton stops one test from
        // seeing another test's profiles.
        Field field = PreferenceManager.class.getDeclaredField("managerInstance");
        field.setAccessible(true);
        field.set(null, null);
        InputDeviceBuilder pad = InputDeviceBuilder.newBuilder().setId(PAD).setName("Test pad").setDescriptor(DESCRIPTOR)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        for (int axis : new int[]{MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ,
                MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y}) {
            // Both sticks and the hat report from -1 to 1, with a flat value of 0.1.
            pad.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0.1f, 0f, 0f);
        }
        // Triggers report from 0 to 1 with no flat region, matching the 1 and 0 values mapAllPages
        // sends for a full press and release.
        pad.addMotionRange(MotionEvent.AXIS_LTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
        pad.addMotionRange(MotionEvent.AXIS_RTRIGGER, InputDevice.SOURCE_JOYSTICK, 0f, 1f, 0f, 0f, 0f);
        Context context = RuntimeEnvironment.getApplication();
        // Registering the built device with the input manager is what lets
        // InputDevice.getDevice(PAD) in axes() return it.
        shadowOf(context.getSystemService(InputManager.class)).addInputDevice(pad.build());
        context.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("GL_RENDERER", "test renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
    }

    /** Job 9: home's mapping item opens MappingActivity; after the intro the profile is named in
     *  EnterMappingProfileNameDialogActivity; keys, trigger axes, hat and sticks map the 21 pages and the profile is
     *  saved under the pad's descriptor; a second mapping of that pad overwrites it after confirming (old one deleted). */
    @Test
    public void mapsEveryPageSavesUnderTheNameAndOverwrites() {
        MappingActivity mapping = openMapping();
        // Confirms the intro dialog before the name is requested.
        clickPositive();
        enterName(mapping, "Desk");
        mapAllPages(mapping, KeyEvent.KEYCODE_BUTTON_B);
        assertTrue(mapping.isFinishing());
        assertEquals(mapping.getString(R.string.saved_mapping_profile_with_name, "Desk"), ShadowToast.getTextOfLatestToast());

        MappingModel desk = reloadedPreferences().getGamepadMappingProfile("Desk");
        assertEquals(DESCRIPTOR, desk.getDescriptor());
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_B), desk.getButtonMappings().get(GamepadMappingInput.B_BUTTON));
        // When a trigger page is mapped by moving the axis, it stores a negative number instead of
        // a key code: -435 for LT and -445 for RT in this run. The key pages store the key code
        // itself.
        assertEquals(List.of(-435), desk.getButtonMappings().get(GamepadMappingInput.LT_BUTTON));
        assertEquals(List.of(-445), desk.getButtonMappings().get(GamepadMappingInput.RT_BUTTON));
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_MODE), desk.getButtonMappings().get(GamepadMappingInput.XBOX_BUTTON));
        // The d-pad pages store the integers shown here for the hat moves sent by mapAllPages, in
        // the order up, left, down, right.
        assertEquals(Integer.valueOf(1), desk.getDPadMappingsGenericMotion().get(GamepadMappingInput.D_PAD_UP));
        assertEquals(Integer.valueOf(3), desk.getDPadMappingsGenericMotion().get(GamepadMappingInput.D_PAD_LEFT));
        assertEquals(Integer.valueOf(7), desk.getDPadMappingsGenericMotion().get(GamepadMappingInput.D_PAD_DOWN));
        assertEquals(Integer.valueOf(5), desk.getDPadMappingsGenericMotion().get(GamepadMappingInput.D_PAD_RIGHT));
        // The stored stick values follow the deflections sent: AXIS_Y to -1 gives -1 and AXIS_X to
        // 1 gives 1, while the second stick's AXIS_RZ to -1 and AXIS_Z to 1 give -2 and 2.
        assertEquals(Integer.valueOf(-1), desk.getJoystickMappingsGenericMotion().get(GamepadMappingInput.MAIN_JOYSTICK_UP));
        assertEquals(Integer.valueOf(1), desk.getJoystickMappingsGenericMotion().get(GamepadMappingInput.MAIN_JOYSTICK_RIGHT));
        assertEquals(Integer.valueOf(-2), desk.getJoystickMappingsGenericMotion().get(GamepadMappingInput.SECOND_JOYSTICK_UP));
        assertEquals(Integer.valueOf(2), desk.getJoystickMappingsGenericMotion().get(GamepadMappingInput.SECOND_JOYSTICK_RIGHT));

        // The second run goes straight to the name request, with no intro confirmation as in the
        // first run, and maps page 0 with a different key so the overwrite can be seen.
        mapping = openMapping();
        enterName(mapping, "Couch");
        mapAllPages(mapping, KeyEvent.KEYCODE_BUTTON_C);
        // The activity is still open because the overwrite question for the pad's existing profile
        // is waiting; the positive button confirms it.
        assertFalse(mapping.isFinishing());
        clickPositive();
        assertTrue(mapping.isFinishing());
        PreferenceManager preferences = reloadedPreferences();
        // Only Couch is left, so confirming the overwrite removed Desk instead of keeping it
        // beside the new profile.
        assertEquals(List.of("Couch"), preferences.getMappingProfileNames());
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_C),
                preferences.getGamepadMappingProfile("Couch").getButtonMappings().get(GamepadMappingInput.B_BUTTON));
    }

    /** Declining the overwrite shows the pad's profiles, and its OK keeps the old profile beside the new one. */
    @Test
    public void decliningTheOverwriteKeepsBothProfiles() {
        // Saves a profile with empty maps directly under DESCRIPTOR, so the new mapping finds an
        // existing profile for the same pad.
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveGamepadMappingPreferences(
                new MappingModel(DESCRIPTOR, "Desk", new HashMap<>(), new HashMap<>(), new HashMap<>()));
        MappingActivity mapping = openMapping();
        clickPositive();
        enterName(mapping, "Couch");
        mapAllPages(mapping, KeyEvent.KEYCODE_BUTTON_B);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mapping.isFinishing());
        // The message lists each existing profile name followed by a newline, so the single
        // profile Desk appears as "Desk\n".
        assertEquals(mapping.getString(R.string.gamepad_mapping_multiple_exists_message, "Desk\n"),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        clickPositive();
        assertTrue(mapping.isFinishing());
        // Both names remain after the profile-list dialog is confirmed, with the older Desk listed
        // first.
        assertEquals(List.of("Desk", "Couch"), reloadedPreferences().getMappingProfileNames());
    }

    /** The name dialog refuses an empty name and a name in use (the dialog stays open); cancelling it ends the mapping. */
    @Test
    public void nameDialogRefusesEmptyAndDuplicateNamesAndCancelEndsMapping() {
        PreferenceManager.getInstance(RuntimeEnvironment.getApplication()).saveGamepadMappingPreferences(
                new MappingModel("", "Desk", new HashMap<>(), new HashMap<>(), new HashMap<>()));
        EnterMappingProfileNameDialogActivity dialog = Robolectric.buildActivity(EnterMappingProfileNameDialogActivity.class).setup().get();
        // The first name is whitespace only and is refused as empty; the second is the name saved
        // above and is refused as a duplicate.
        String[] names = {"  ", "Desk"};
        int[] refusals = {R.string.mapping_profile_name_empty, R.string.mapping_profile_name_exists};
        for (int i = 0; i < names.length; i++) {
            dialog.nameEditText.setText(names[i]);
            // The same view id that enterName clicks to submit the name.
            dialog.findViewById(2131296388).performClick();
            assertFalse(dialog.isFinishing());
            assertEquals(dialog.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        // The surrounding spaces are trimmed, as the result extra below shows.
        dialog.nameEditText.setText(" Couch ");
        dialog.findViewById(2131296388).performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        assertEquals("Couch", shadowOf(dialog).getResultIntent().getStringExtra("MAPPING_PROFILE_NAME"));

        MappingActivity mapping = openMapping();
        clickPositive();
        ShadowActivity.IntentForResult request = nameRequest(mapping);
        // A cancelled name request ends the mapping activity instead of leaving it without a
        // profile name.
        shadowOf(mapping).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(mapping.isFinishing());
    }

    /** Capture rules: keys count only after a name; a trigger page takes a key 250 ms late, and drops it when the
     *  trigger's axis moves meanwhile; a trigger must fall back below the release threshold before it presses again;
     *  a d-pad page takes a hat direction once (centre and the direction just taken do not count); a stick page waits
     *  for the stick at rest and a full deflection. */
    @Test
    public void hatAxisAndTriggerCaptureRules() {
        MappingActivity mapping = openMapping();
        clickPositive();
        // Pressed before any name is given, so page 0 does not move.
        press(mapping, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(0, mapping.currentPageIndex);
        enterName(mapping, "Desk");

        // Jumps straight to the LT page; currentPageIndex follows the pager, as the assertion
        // below confirms.
        mapping.viewPager.setCurrentItem(8);
        // The L2 key is held back for the 250 ms delay, so the page stays at 8 until the 300 ms
        // idle lets the delay pass.
        press(mapping, KeyEvent.KEYCODE_BUTTON_L2);
        assertEquals(8, mapping.currentPageIndex);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(9, mapping.currentPageIndex);
        assertEquals(List.of(KeyEvent.KEYCODE_BUTTON_L2), mapping.keyCodesByInput.get(GamepadMappingInput.LT_BUTTON));
        press(mapping, KeyEvent.KEYCODE_BUTTON_R2);
        // The axis moves within the R2 key's delay, so the key is dropped and the axis is stored
        // (-445), as the assertions below check.
        axes(mapping, MotionEvent.AXIS_RTRIGGER, 0.9f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(10, mapping.currentPageIndex);
        assertEquals(List.of(-445), mapping.keyCodesByInput.get(GamepadMappingInput.RT_BUTTON));
        // A dip to 0.3 and a rise back to 0.9 must leave the page at 10; mapAllPages instead
        // brings each trigger back to 0 after its full press.
        axes(mapping, MotionEvent.AXIS_RTRIGGER, 0.3f);
        axes(mapping, MotionEvent.AXIS_RTRIGGER, 0.9f);
        assertEquals(10, mapping.currentPageIndex);

        mapping.viewPager.setCurrentItem(13);
        // Centre does not count, so page 13 stays.
        axes(mapping, MotionEvent.AXIS_HAT_Y, 0f);
        assertEquals(13, mapping.currentPageIndex);
        axes(mapping, MotionEvent.AXIS_HAT_Y, -1f);
        // The first -1 maps up and moves to page 14; repeating the direction just taken does not
        // advance again.
        axes(mapping, MotionEvent.AXIS_HAT_Y, -1f);
        assertEquals(14, mapping.currentPageIndex);

        mapping.viewPager.setCurrentItem(17);
        axes(mapping, MotionEvent.AXIS_Y, 0f);
        // A partial deflection from rest is not taken; only the full -1 below advances to page 18.
        axes(mapping, MotionEvent.AXIS_Y, -0.6f);
        assertEquals(17, mapping.currentPageIndex);
        axes(mapping, MotionEvent.AXIS_Y, -1f);
        assertEquals(18, mapping.currentPageIndex);
        // X goes to full deflection without being centred first on this page, so it is ignored
        // until it returns to 0 and deflects again.
        axes(mapping, MotionEvent.AXIS_X, 1f);
        assertEquals(18, mapping.currentPageIndex);
        axes(mapping, MotionEvent.AXIS_X, 0f);
        axes(mapping, MotionEvent.AXIS_X, 1f);
        assertEquals(19, mapping.currentPageIndex);
        assertEquals(Integer.valueOf(-1), mapping.axisMappings.get(GamepadMappingInput.MAIN_JOYSTICK_UP));
        assertEquals(Integer.valueOf(1), mapping.axisMappings.get(GamepadMappingInput.MAIN_JOYSTICK_RIGHT));
    }

    private static MappingActivity openMapping() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every start queued during HomeActivity's start-up, so the next start read is the
        // one made by the mapping item.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the start-up started
        }
        // Calls the drawer's selection handler directly with the mapping item instead of clicking
        // through the drawer.
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(R.id.mapping_assistent));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(MappingActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent, so MappingActivity receives the same component and
        // extras HomeActivity sent.
        MappingActivity mapping = Robolectric.buildActivity(MappingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return mapping;
    }

    /**
     * Clicks whatever alert dialog was shown last (intro, overwrite question or profile list),
     * then idles so its handlers run.
     */
    private static void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The name dialog MappingActivity asked for, past the plain starts also kept in the list. */
    private static ShadowActivity.IntentForResult nameRequest(MappingActivity mapping) {
        // Skips plain starts; if the queue runs out, request becomes null and the loop condition
        // throws, failing the test.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(mapping).getNextStartedActivityForResult();
        } while (!EnterMappingProfileNameDialogActivity.class.getName().equals(request.intent.getComponent().getClassName()));
        return request;
    }

    private static void enterName(MappingActivity mapping, String name) {
        ShadowActivity.IntentForResult request = nameRequest(mapping);
        // The dialog is built from the intent MappingActivity sent. Its own result code and data
        // are then passed back through receiveResult, as the system would deliver them.
        EnterMappingProfileNameDialogActivity dialog = Robolectric.buildActivity(EnterMappingProfileNameDialogActivity.class, request.intent).setup().get();
        ((EditText) dialog.findViewById(2131296608)).setText(name);
        dialog.findViewById(2131296388).performClick();
        shadowOf(mapping).receiveResult(request.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
    }

    private static void mapAllPages(MappingActivity mapping, int firstKey) {
        // Covers the 13 button pages in the order of KEYS, checking the page index before each so
        // a page that failed to advance shows up at once.
        for (int page = 0; page < KEYS.length; page++) {
            assertEquals(page, mapping.currentPageIndex);
            if (KEYS[page] != 0) {
                // Page 0 takes firstKey instead of B, which lets a second mapping of the same pad
                // store different values.
                press(mapping, page == 0 ? firstKey : KEYS[page]);
            } else {
                // Page 8 is LT and page 9 is RT; each trigger is pressed fully and then released
                // to 0, so the next trigger page starts from rest.
                int trigger = page == 8 ? MotionEvent.AXIS_LTRIGGER : MotionEvent.AXIS_RTRIGGER;
                axes(mapping, trigger, 1f);
                axes(mapping, trigger, 0f);
            }
        }
        // Hat moves for up, left, down and right, each followed by a return to centre so the next
        // direction counts as new.
        float[][] hats = {{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
        for (float[] hat : hats) {
            axes(mapping, MotionEvent.AXIS_HAT_X, hat[0], MotionEvent.AXIS_HAT_Y, hat[1]);
            axes(mapping, MotionEvent.AXIS_HAT_X, 0f, MotionEvent.AXIS_HAT_Y, 0f);
        }
        // Each stick page gets its axis at rest and then a full deflection: main stick up and
        // right, then the second stick's AXIS_RZ up and AXIS_Z right, finishing pages 17 to 20 of
        // the 21.
        int[][] sticks = {{MotionEvent.AXIS_Y, -1}, {MotionEvent.AXIS_X, 1}, {MotionEvent.AXIS_RZ, -1}, {MotionEvent.AXIS_Z, 1}};
        for (int[] stick : sticks) {
            axes(mapping, stick[0], 0f);
            axes(mapping, stick[0], stick[1]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(MappingActivity mapping, int keyCode) {
        // Down and up share one timestamp, which makes a complete press with no hold time.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The device id PAD ties the event to the registered pad and the source marks it as
            // gamepad input. The scan code is 300 plus the key code, so KEYCODE_BUTTON_B (97)
            // gives 397.
            mapping.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, PAD, 300 + keyCode, 0, InputDevice.SOURCE_GAMEPAD));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A joystick move of the pad with the given axis/value pairs, all other axes at rest. */
    private static void axes(MappingActivity mapping, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Arguments come in pairs: an axis constant cast from float, then its value. For example
        // (AXIS_HAT_X, 0f, AXIS_HAT_Y, 1f) sets both hat axes and leaves all other axes at 0.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        long now = SystemClock.uptimeMillis();
        // One pointer, device PAD and joystick source, so the activity treats the event as a
        // joystick move from the pad.
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(InputDevice.getDevice(PAD));
        // The shadow's device was set just before this, so event.getDevice() returns the
        // registered pad with its motion ranges.
        mapping.dispatchGenericMotionEvent(event);
        // Returned to the pool only after dispatch, since the event came from MotionEvent.obtain.
        event.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PreferenceManager reloadedPreferences() {
        try {
            // A reflection failure becomes an AssertionError, so the test fails instead of reading
            // from a stale singleton.
            Field field = PreferenceManager.class.getDeclaredField("managerInstance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The new instance reads the stored preferences again, so the assertions see what was
        // saved and not in-memory state.
        PreferenceManager preferences = PreferenceManager.getInstance(RuntimeEnvironment.getApplication());
        assertNotNull(preferences);
        return preferences;
    }
}
