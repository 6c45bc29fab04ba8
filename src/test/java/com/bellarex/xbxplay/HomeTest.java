/*
 * These Robolectric tests drive HomeActivity through registration, drawer and toolbar navigation,
 * streaming-mode switching, first-run dialogs and a console notice that arrives from a
 * notification host. setUp starts the web host object, calls newProcess to reset HomeActivity's
 * static flags and the PreferenceManager singleton, then writes the renderer and build values,
 * accepts the privacy policy and clears the first-open flag. Each test then builds a HomeActivity
 * through openHome. The helpers idle the main looper and read back the latest dialog, the toolbar
 * menu or the next started activity. tearDown writes back the real SDK_INT, which one test
 * overrides, and stops the host.
 */
package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxOAuthTokenResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.StreamingSelectionMode;
import com.bellarex.xbxplay.fragment.preference.ProfileFragment;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import webhosts.WebHostsStandIn;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Context context;
    private SharedPreferences settings;
    private WebHostsStandIn webHosts;
    /**
     * Read when the test instance is created, before any test overrides Build.VERSION.SDK_INT
     * through reflection, so tearDown can put the real level back and later tests in the same JVM
     * do not run at the faked level.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built and stopped in tearDown; the notice test fills its
        // notifications map before opening home, so the entry is there when start-up asks for it.
        webHosts = WebHostsStandIn.start(null);
        context = RuntimeEnvironment.getApplication();
        // Runs before the two PreferenceManager calls below, so getInstance builds a fresh manager
        // rather than reusing the one cached by a previous test.
        newProcess();
        // What HomeActivity's GL renderer probe saves on a device.
        settings = context.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE);
        // commit writes synchronously, so these values are stored before any activity is built.
        settings.edit().putString("GL_RENDERER", "stand-in renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
        PreferenceManager.getInstance(context).acceptPrivacyPolicy();
        PreferenceManager.getInstance(context).disableOpenedForTheFirstTime();
    }

    @After
    public void tearDown() {
        // Without this, the SDK_INT faked by the Android 11 test would carry into every test that
        // runs after it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        webHosts.stop();
    }

    /** What a fresh start of the app holds: statics cleared, preferences read again from storage. */
    private static void newProcess() {
        // Nulling the cached singleton makes the next getInstance build a new manager, which reads
        // the stored preferences again.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        // These flags are static, so they outlive an activity; a second openHome after newProcess
        // therefore starts like a new launch instead of a later resume in the same process.
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        HomeActivity.sHasStartedStreamingThread = false;
    }

    private static AlertDialog shownDialog(String title) {
        // When no dialog has been shown, the latest dialog is null and isShowing throws, so the
        // test also fails in that case.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    private static void idle() {
        // Runs every task already posted to the main looper, such as showing dialogs and handling
        // activity results, which would otherwise not have happened when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void register() {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        // The same user id goes into the saved credentials and the selected user, so the selection
        // matches a stored account.
        preferences.saveOrUpdateXBoxLiveCredentials(new XBoxLiveResult(new XBoxOAuthTokenResult("access", "refresh", "user-1"), null, null));
        preferences.saveSelectedXBoxLiveUser("user-1");
    }

    private HomeActivity openHome() {
        // setup() takes the activity through create, start, resume and becoming visible; the idle
        // afterwards runs whatever those steps posted.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        return home;
    }

    private static Menu toolbarMenu(HomeActivity home) {
        // Idles first so any pending menu rebuild has run before the toolbar's menu is read.
        idle();
        return ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    private static String started(HomeActivity home) {
        // Each call takes the next start off the shadow's queue, so consecutive calls must follow
        // the order in which starts happened; an empty queue gives null and the chained call
        // throws.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void registerButtonUntilRegisteredThenStreamViewsAndDrawerStartsEachScreen() {
        HomeActivity home = openHome();
        assertEquals(View.VISIBLE, home.registerConsoleButton.getVisibility());
        assertEquals(View.GONE, home.streamSelectedButton.getVisibility());
        assertEquals(View.GONE, home.streamModeViewPager.getVisibility());
        assertNull(toolbarMenu(home).findItem(R.id.nav_toggle_gamepad));

        home.registerConsoleButton.performClick();
        ShadowActivity.IntentForResult registerRequest = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), registerRequest.intent.getComponent().getClassName());
        // The request code is the ordinal of ActivityResult.REGISTER_ACTIVITY, which is how
        // HomeActivity's result handling can tell this result apart.
        assertEquals(ActivityResult.REGISTER_ACTIVITY.ordinal(), registerRequest.requestCode);
        // Credentials are saved before the result is delivered, so whatever HomeActivity reads
        // while handling RESULT_OK already finds a registered user.
        register();
        shadowOf(home).receiveResult(registerRequest.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(View.GONE, home.registerConsoleButton.getVisibility());
        assertEquals(View.VISIBLE, home.streamSelectedButton.getVisibility());
        assertEquals(View.VISIBLE, home.streamModeViewPager.getVisibility());
        assertNotNull(toolbarMenu(home).findItem(R.id.nav_toggle_gamepad));

        Menu drawer = ((NavigationView) home.findViewById(R.id.home_nav_view)).getMenu();
        drawer.performIdentifierAction(R.id.nav_profile, 0);
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileSettingsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ProfileFragment.class.getName(), profile.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        drawer.performIdentifierAction(R.id.nav_settings, 0);
        assertEquals(SettingsActivity.class.getName(), started(home));
        drawer.performIdentifierAction(R.id.claim_account, 0);
        Intent remoteLayout = shadowOf(home).getNextStartedActivity();
        assertEquals(EnhancedCustomizeActivity.class.getName(), remoteLayout.getComponent().getClassName());
        // The default passed to getBooleanExtra is the opposite of the expected value here and
        // below, so a missing extra fails the assertion instead of passing by default.
        assertTrue(remoteLayout.getBooleanExtra("IS_REMOTE_CUSTOMIZATION_INTENT", false));
        drawer.performIdentifierAction(R.id.customize_controls, 0);
        Intent localLayout = shadowOf(home).getNextStartedActivity();
        assertEquals(EnhancedCustomizeActivity.class.getName(), localLayout.getComponent().getClassName());
        assertFalse(localLayout.getBooleanExtra("IS_REMOTE_CUSTOMIZATION_INTENT", true));
        drawer.performIdentifierAction(R.id.mapping_assistent, 0);
        assertEquals(MappingActivity.class.getName(), started(home));
        drawer.performIdentifierAction(R.id.register_console, 0);
        assertEquals(RegisterActivity.class.getName(), started(home));
        drawer.performIdentifierAction(R.id.nav_remote_forward, 0);
        assertEquals(PortForwardingActivity.class.getName(), started(home));
        drawer.performIdentifierAction(R.id.nav_about, 0);
        assertEquals(AboutActivity.class.getName(), started(home));
    }

    @Test
    public void modeMenuTurnsThePagerAndTheSavedModeIsShownOnReopening() {
        register();
        HomeActivity home = openHome();
        assertEquals(0, home.streamModeViewPager.getCurrentItem());

        toolbarMenu(home).performIdentifierAction(R.id.nav_toggle_gamepad, 0);
        idle();
        assertEquals(1, home.streamModeViewPager.getCurrentItem());
        assertEquals(home.getString(R.string.home_nav_toast_gamepad_mode_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(StreamingSelectionMode.GAMEPAD, PreferenceManager.getInstance(context).getStreamingSelectionMode());

        // No newProcess here, so both activities share one PreferenceManager instance; the pager
        // opening on page 1 shows the saved GAMEPAD mode is applied on start.
        HomeActivity reopened = openHome();
        assertEquals(1, reopened.streamModeViewPager.getCurrentItem());
        toolbarMenu(reopened).performIdentifierAction(R.id.nav_toggle_remote_play, 0);
        idle();
        assertEquals(0, reopened.streamModeViewPager.getCurrentItem());
        assertEquals(reopened.getString(R.string.home_nav_toast_off_mode_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(StreamingSelectionMode.REMOTE_PLAY, PreferenceManager.getInstance(context).getStreamingSelectionMode());
    }

    @Test
    public void refusedLicenceIsStoredAndLeavesHomeRunningUnverified() {
        HomeActivity home = openHome();
        assertNotNull(home.appManager.remotePlayStatus.decoderChecker.x);
        assertTrue(settings.contains("APP_STATUS"));
        // The default true means this passes only if false was actually stored under APP_STATUS,
        // which the contains check above also requires.
        assertFalse(settings.getBoolean("APP_STATUS", true));
        assertFalse(settings.getBoolean("SUCCESSFULLY_VERIFIED", false));
        assertFalse(PreferenceManager.getInstance(context).getWasSuccessfullyVerified());
        assertFalse(home.isFinishing());
    }

    @Test
    public void android11WarningIsSavedOnceAndTheSecondOpeningAsksForFeedbackInTheStore() {
        // Build.VERSION_CODES.R is Android 11; the override stays in place for the second opening
        // below and is reset in tearDown.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        HomeActivity home = openHome();
        shownDialog(home.getString(R.string.home_permission_warning_dialog_header)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // After the warning is accepted, it is recorded as shown, the opened counter stands at 1,
        // the dialog is closed, the streaming thread flag is set and the orientation is
        // unspecified.
        assertTrue(PreferenceManager.getInstance(context).applicationInfoModel.showedAndroid11Warning());
        assertEquals(1, PreferenceManager.getInstance(context).applicationInfoModel.getOpenedCounter());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(HomeActivity.sHasStartedStreamingThread);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());

        // Simulates a restart with the warning already stored, so the second opening shows the
        // feedback dialog instead, and the opened counter goes from 1 to 2.
        newProcess();
        HomeActivity second = openHome();
        // Right after the second opening, while the feedback dialog is still up, the streaming
        // flag is still false; it is set only after the dialog is answered.
        assertFalse(HomeActivity.sHasStartedStreamingThread);
        shownDialog(second.getString(R.string.startup_feedback_dialog_header)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + context.getPackageName()), store.getData());
        assertEquals(2, PreferenceManager.getInstance(context).applicationInfoModel.getOpenedCounter());
        assertTrue(HomeActivity.sHasStartedStreamingThread);
    }

    @Test
    public void noticeFromTheNotificationHostShowsItsConsoleWarning() throws InterruptedException {
        webHosts.notifications.put("code_series", "1");
        HomeActivity home = openHome();
        // The notice arrives off the main thread, so this polls up to 100 times at 100 ms (10
        // seconds at most), idling the looper each round so a posted dialog can appear.
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        // The expected title is the detection header formatted with the series warning text.
        String notice = home.getString(R.string.home_xbox_console_detection_header_dialog, home.getString(R.string.warning_xbox_series));
        shownDialog(notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, home.getRequestedOrientation());
    }
}
