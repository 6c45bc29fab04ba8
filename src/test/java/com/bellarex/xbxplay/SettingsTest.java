package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import org.robolectric.RuntimeEnvironment;

import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.enumeration.Resolution;
import com.bellarex.xbxplay.fragment.preference.ActionButtonFragment;
import com.bellarex.xbxplay.fragment.preference.RemoteFragment;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.TvHomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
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
        resetSingletons();
        webHosts = WebHostsStandIn.start(null);
    }

    @After
    public void tearDown() {
        webHosts.stop();
    }

    /** The two settings stores are singletons and Home keeps its start-up state in statics: each test's
     *  application starts afresh. */
    static void resetSingletons() throws Exception {
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        HomeActivity.sHasStartedStreamingThread = false;
        TvHomeActivity.firstRun = true;
        TvHomeActivity.layoutHandled = false;
        TvHomeActivity.backgroundWorkStarted = false;
        for (Class<?> type : new Class<?>[]{PreferenceManager.class, com.bellarex.customgamepad.preference.PreferenceManager.class}) {
            Field field = type.getDeclaredField("managerInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Home with the GL probe's result already saved, so it builds its views. */
    static void seedGlProbe() {
        xbxPlaySettings().edit().putString("GL_RENDERER", "test renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
    }

    static HomeActivity openHome() {
        seedGlProbe();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    static Intent drawerIntent(HomeActivity home, int itemId) {
        while (shadowOf(home).getNextStartedActivity() != null) {
            // drop what the start-up started
        }
        home.onNavigationItemSelected(home.navigationView.getMenu().findItem(itemId));
        return shadowOf(home).getNextStartedActivity();
    }

    static SharedPreferences xbxPlaySettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE);
    }

    private static Fragment shownFragment(SettingsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(2131296736);
    }

    private static Fragment openHeader(SettingsActivity activity, ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        return shownFragment(activity);
    }

    static int countPrefs(androidx.preference.PreferenceGroup g) {
        int n = 0;
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            n += p instanceof androidx.preference.PreferenceGroup ? countPrefs((androidx.preference.PreferenceGroup) p) : 1;
        }
        return n;
    }

    private static void clickPositive() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Job 12: Home's settings item opens the headers; each header opens its screen; a streaming change is
     *  saved to XBX_PLAY_SETTINGS and read back by the store streaming reads; reset restores it after confirming. */
    @Test
    public void headersOpenEachScreenChangeIsSavedAndResetRestoresDefaults() throws Exception {
        Intent intent = drawerIntent(openHome(), R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        SettingsActivity settings = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = settings.findViewById(2131296595);
        int headers = list.getAdapter().getCount();
        assertEquals(14, headers);
        for (int i = 0; i < headers; i++) {
            Header header = (Header) list.getItemAtPosition(i);
            Fragment shown = openHeader(settings, list, i);
            assertEquals(header.fragment, shown.getClass().getName());
            assertNotNull(((PreferenceFragmentCompat) shown).getPreferenceScreen());
            System.out.println("SCREEN " + header.fragment + " " + countPrefs(((PreferenceFragmentCompat) shown).getPreferenceScreen()) + " touch " + settings.getPackageManager().hasSystemFeature("android.hardware.touchscreen"));
        }

        RemoteFragment remote = (RemoteFragment) openHeader(settings, list, 0);
        ListPreference resolution = remote.findPreference("resolution_preference");
        resolution.setValue(Resolution.HIGH.name());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("HIGH", xbxPlaySettings().getString("REMOTE_RESOLUTION", null));
        assertEquals(Resolution.HIGH, PreferenceManager.getInstance(settings).remotePreferenceModel.getResolution());
        resetSingletons();
        assertEquals(Resolution.HIGH, PreferenceManager.getInstance(settings).remotePreferenceModel.getResolution());

        remote.findPreference("remote_preferences_reset").performClick();
        clickPositive();
        assertEquals("BEST", xbxPlaySettings().getString("REMOTE_RESOLUTION", null));
        assertEquals(Resolution.BEST.name(), resolution.getValue());
    }

    /** The in-app review is asked for at 5 openings and 5 streams: Home counts each opening after the
     *  introduction up to 5, the stream screen counts a session once it lasted 3 minutes. */
    @Test
    @Config(qualifiers = "land")
    public void openingsAndThreeMinuteStreamsAreCountedForTheReview() throws Exception {
        seedGlProbe();
        List<Integer> counts = new ArrayList<>();
        for (int opening = 0; opening < 7; opening++) {
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            counts.add(PreferenceManager.getInstance(home.get()).applicationInfoModel.getOpenedCounter());
            home.get().finish();
            home.pause().stop().destroy();
        }
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 5), counts);
        assertEquals(5, xbxPlaySettings().getInt("OPENED_COUNTER", -1));

        XboxServiceStandIn server = new XboxServiceStandIn();
        server.start();
        try {
            server.addAccount("gamer@example.com", "Gamer");
            XboxServiceStandIn.Console console = server.addConsole("gamer@example.com", "Living room", "XboxSeriesX", "On");
            for (long minutes : new long[]{2, 3}) {
                ActivityController<WebRtcRemotePlayActivity> stream = RemotePlayTest.start(WebRtcRemotePlayActivity.class,
                        RemotePlayTest.gsToken(server, "gamer@example.com"), server, console);
                stream.get().startTimeNanos -= TimeUnit.MINUTES.toNanos(minutes);
                stream.get().finish();
                stream.pause().stop().destroy();
                assertEquals(minutes >= 3 ? 1 : 0, xbxPlaySettings().getInt("STREAMING_COUNTER", 0));
            }
        } finally {
            server.stop();
        }
    }
}
