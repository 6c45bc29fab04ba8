package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import com.google.android.material.navigation.NavigationView;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.fragment.preference.RemoteFragment;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.TvHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.preference.Header;
import webhosts.WebHostsStandIn;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private WebHostsStandIn webHosts;

    @Before
    public void setUp() throws Exception {
        freshStart();
        webHosts = WebHostsStandIn.start(null);
    }

    @After
    public void tearDown() {
        webHosts.stop();
    }

    /** Home and TV home keep their start-up state in statics: each test starts the app afresh. */
    static void freshStart() throws Exception {
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        HomeActivity.sHasStartedStreamingThread = false;
        TvHomeActivity.firstRun = true;
        TvHomeActivity.layoutHandled = false;
        TvHomeActivity.backgroundWorkStarted = false;
        resetSingletons();
    }

    /** The two settings stores are singletons that read their file once. */
    static void resetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{PreferenceManager.class, com.bellarex.customgamepad.preference.PreferenceManager.class}) {
            // getDeclaredField throws NoSuchFieldException if the field is renamed, which fails
            // setUp rather than silently leaving a cached store.
            Field field = type.getDeclaredField("managerInstance");
            field.setAccessible(true);
            // Nulling the private static instance makes the next getInstance build a new store,
            // which reads its file again.
            field.set(null, null);
        }
    }

    /** Home with the GL probe's result already saved, so it builds its views. */
    static void seedGlProbe() {
        // commit writes synchronously, so both values are in the file before openHome builds the
        // activity.
        xbxPlaySettings().edit().putString("GL_RENDERER", "test renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
    }

    static HomeActivity openHome() {
        seedGlProbe();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setup drives create, start and resume; idling then runs what those steps posted to the
        // main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static Intent drawerIntent(HomeActivity home, int itemId) {
        return drawerIntent(home, home, home.navigationView, itemId);
    }

    /** The intent the drawer item starts, after what the start-up started. */
    static Intent drawerIntent(Activity home, NavigationView.OnNavigationItemSelectedListener listener, NavigationView drawer, int itemId) {
        // Consumes every intent already recorded, such as those sent during start-up, so the one
        // read after the selection is this item's; the loop condition does the consuming.
        while (shadowOf(home).getNextStartedActivity() != null) {
            // not this item's
        }
        // The listener is called directly with the menu item looked up by id, rather than by
        // tapping the drawer; an unknown id passes null.
        listener.onNavigationItemSelected(drawer.getMenu().findItem(itemId));
        // Null when the item started no activity.
        return shadowOf(home).getNextStartedActivity();
    }

    static SharedPreferences xbxPlaySettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE);
    }

    private static Fragment shownFragment(SettingsActivity activity) {
        // Idles first so the fragment transaction queued by a header click is committed before the
        // container is queried.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(2131296736);
    }

    private static Fragment openHeader(SettingsActivity activity, ListView list, int position) {
        // Uses the position as a child index, which holds only while the list's first visible row
        // is position 0.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shownFragment(activity);
    }

    /** The first checkbox or list the screen shows, or null when it shows none. */
    static Preference firstSetting(PreferenceGroup group) {
        // Depth-first in screen order: groups are searched recursively and the first checkbox or
        // list found is returned. For a category holding a checkbox and then a list, the checkbox
        // is returned.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Preference found = preference instanceof PreferenceGroup ? firstSetting((PreferenceGroup) preference)
                    : preference instanceof TwoStatePreference || preference instanceof ListPreference ? preference : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static Object value(Preference setting) {
        // A Boolean for a checkbox, the selected entry value String for a list; any other
        // preference type throws ClassCastException.
        return setting instanceof TwoStatePreference ? (Object) ((TwoStatePreference) setting).isChecked() : ((ListPreference) setting).getValue();
    }

    /** What the user does to the setting: ticks the checkbox, or picks an entry of the list. */
    static void set(Preference setting, Object value) {
        // The change listener runs first, as on a real click; if it returns false the value is not
        // applied and the widget keeps its state.
        if (setting.callChangeListener(value)) {
            if (setting instanceof TwoStatePreference) {
                ((TwoStatePreference) setting).setChecked((Boolean) value);
            } else {
                ((ListPreference) setting).setValue((String) value);
            }
        }
        // Lets work the listener posted, such as showing or hiding dependent settings, finish
        // before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object otherValue(Preference setting) {
        if (setting instanceof TwoStatePreference) {
            return !((TwoStatePreference) setting).isChecked();
        }
        ListPreference list = (ListPreference) setting;
        // The next entry value, wrapping around: with three entries and the current value at index
        // 2, (2 + 1) % 3 = 0 picks the first. If the value is not in the list, findIndexOfValue
        // gives -1 and index 0 is chosen.
        return list.getEntryValues()[(list.findIndexOfValue(list.getValue()) + 1) % list.getEntryValues().length].toString();
    }

    static Preference resetOf(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            // Same walk as firstSetting, but matches the first preference whose key ends in
            // _reset; preferences without a key are skipped.
            Preference found = preference instanceof PreferenceGroup ? resetOf((PreferenceGroup) preference)
                    : preference.getKey() != null && preference.getKey().endsWith("_reset") ? preference : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Asserting isShowing makes a dismissed earlier dialog fail here instead of taking a
        // click.
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // Idles so the button handler's writes reach the store before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 12: Home's settings item opens the headers; each header opens its screen; a streaming change is
     *  saved to XBX_PLAY_SETTINGS and read back by the store streaming reads; reset restores it after confirming. */
    @Test
    public void headersOpenEachScreenChangeIsSavedAndResetRestoresDefaults() throws Exception {
        // openHome seeds the probe first; drawerIntent drops the intents sent during start-up.
        Intent intent = drawerIntent(openHome(), R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // Built from the captured intent so the settings screen gets whatever extras Home put in
        // it.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = settings.findViewById(2131296595);
        int headers = list.getAdapter().getCount();
        // Position 0 is the remote screen used below; the gamepad test treats every later position
        // as a gamepad screen.
        assertEquals(14, headers);
        for (int i = 0; i < headers; i++) {
            Header header = (Header) list.getItemAtPosition(i);
            Fragment shown = openHeader(settings, list, i);
            // The header stores the fragment class name, which is compared with the class actually
            // shown.
            assertEquals(header.fragment, shown.getClass().getName());
            assertNotNull(firstSetting(((PreferenceFragmentCompat) shown).getPreferenceScreen()));
        }

        RemoteFragment remote = (RemoteFragment) openHeader(settings, list, 0);
        ListPreference resolution = remote.findPreference("resolution_preference");
        set(resolution, Resolution.HIGH.name());
        assertEquals("HIGH", xbxPlaySettings().getString("REMOTE_RESOLUTION", null));
        assertEquals(Resolution.HIGH, PreferenceManager.getInstance(settings).remotePreferenceModel.getResolution());
        // Clearing the singleton forces a reread of the file, so the next assertion proves the
        // value was saved, not just held in memory.
        resetSingletons();
        assertEquals(Resolution.HIGH, PreferenceManager.getInstance(settings).remotePreferenceModel.getResolution());

        remote.findPreference("remote_preferences_reset").performClick();
        // The positive button confirms the reset; the two assertions that follow check both the
        // file and the list shown on screen.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("BEST", xbxPlaySettings().getString("REMOTE_RESOLUTION", null));
        assertEquals(Resolution.BEST.name(), resolution.getValue());
    }

    /** The manual bitrate entry is shown only while the bitrate is MANUEL, and its value is saved. */
    @Test
    public void manualBitrateIsOfferedOnlyForManualBitrate() {
        // Built without an intent, so it opens straight on the header list.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        RemoteFragment remote = (RemoteFragment) openHeader(settings, settings.findViewById(2131296595), 0);
        ListPreference bitrate = remote.findPreference("bitrate_preference");
        // Absent before any change, which requires the starting bitrate not to be MANUEL.
        assertNull(remote.findPreference("bitrate_manual_preference"));
        set(bitrate, "MANUEL");
        // Looked up again because the entry exists on the screen only after MANUEL is chosen.
        ListPreference manual = remote.findPreference("bitrate_manual_preference");
        set(manual, "3000");
        assertEquals("MANUEL", xbxPlaySettings().getString("REMOTE_BITRATE", null));
        // Chosen as the string "3000" but read back as an int, so the screen converts the value
        // before saving it.
        assertEquals(3000, xbxPlaySettings().getInt("REMOTE_MANUAL_BITRATE", 0));
        set(bitrate, "AUTO");
        assertNull(remote.findPreference("bitrate_manual_preference"));
        assertEquals("AUTO", xbxPlaySettings().getString("REMOTE_BITRATE", null));
    }

    /** Every gamepad screen saves a change to the gamepad store, and its reset, once confirmed, stores the
     *  standard values again; cancelling keeps the change. */
    @Test
    public void gamepadScreensSaveChangesAndResetToStandardValues() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SharedPreferences store = RuntimeEnvironment.getApplication().getSharedPreferences("CUSTOM_GAMEPAD_SETTINGS", Context.MODE_PRIVATE);
        ListView list = settings.findViewById(2131296595);
        // Starts at 1 to skip the remote screen at position 0.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            PreferenceFragmentCompat screen = (PreferenceFragmentCompat) openHeader(settings, list, i);
            String name = screen.getClass().getSimpleName();
            Preference setting = firstSetting(screen.getPreferenceScreen());
            // The value shown on opening is taken as the standard value, which requires the
            // gamepad store to start empty.
            Object standardValue = value(setting);
            Object changedValue = otherValue(setting);
            set(setting, changedValue);
            // Copies are taken because the map is compared after later writes; changed and
            // standard must differ, proving this setting writes to the gamepad store.
            Map<String, ?> changed = new HashMap<>(store.getAll());
            set(setting, standardValue);
            Map<String, ?> standard = new HashMap<>(store.getAll());
            assertNotEquals(name, standard, changed);
            set(setting, changedValue);

            Preference reset = resetOf(screen.getPreferenceScreen());
            reset.performClick();
            answer(AlertDialog.BUTTON_NEGATIVE);
            // Cancelling must leave the store exactly as the change left it.
            assertEquals(name, changed, store.getAll());
            reset.performClick();
            answer(AlertDialog.BUTTON_POSITIVE);
            // A confirmed reset must restore the whole store to the earlier snapshot and show the
            // standard value in the widget.
            assertEquals(name, standard, store.getAll());
            assertEquals(name, standardValue, value(setting));
            // Going back returns to the header list so the next iteration can click the next
            // header.
            settings.onBackPressed();
        }
    }

    /** The in-app review is asked for at 5 openings and 5 streams: Home counts each opening after the
     *  introduction up to 5, the stream screen counts a session once it lasted 3 minutes. */
    @Test
    @Config(qualifiers = "land")
    public void openingsAndThreeMinuteStreamsAreCountedForTheReview() throws Exception {
        seedGlProbe();
        List<Integer> counts = new ArrayList<>();
        // Seven openings, with the counter read after each: the first reads 0, the next five read
        // 1 to 5, and the seventh stays at 5, giving [0, 1, 2, 3, 4, 5, 5].
        for (int opening = 0; opening < 7; opening++) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            counts.add(PreferenceManager.getInstance(home.get()).applicationInfoModel.getOpenedCounter());
            home.get().finish();
            // Each opening is driven to destroy so the next loop builds a new activity; freshStart
            // is not called in between, so the statics carry over.
            home.pause().stop().destroy();
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 5), counts);
        // The cap is also what is saved in the file.
        assertEquals(5, xbxPlaySettings().getInt("OPENED_COUNTER", -1));

        XboxServiceStandIn server = new XboxServiceStandIn();
        server.start();
        try {
            server.addAccount("gamer@example.com", "Gamer");
            XboxServiceStandIn.Console console = server.addConsole("gamer@example.com", "Living room", "XboxSeriesX", "On");
            // Two sessions, backdated by 2 and then 3 minutes; the counter is checked after each
            // one.
            for (long minutes : new long[]{2, 3}) {
                ActivityController<WebRtcRemotePlayActivity> stream = RemotePlayTest.start(WebRtcRemotePlayActivity.class,
                        RemotePlayTest.gsToken(server, "gamer@example.com"), server, console);
                // the session started that many minutes ago
                stream.get().startTimeNanos -= TimeUnit.MINUTES.toNanos(minutes);
                // Finishing after the backdating lets the teardown measure elapsed time from the
                // earlier start.
                stream.get().finish();
                stream.pause().stop().destroy();
                // Cumulative: 0 after the 2-minute session and 1 after the 3-minute one, so a
                // session of exactly 3 minutes counts.
                assertEquals(minutes >= 3 ? 1 : 0, xbxPlaySettings().getInt("STREAMING_COUNTER", 0));
            }
        } finally {
            // In finally so the server stops even when an assertion fails.
            server.stop();
        }
    }
}
