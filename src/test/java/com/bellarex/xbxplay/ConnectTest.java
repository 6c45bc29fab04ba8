/*
 * Tests the two buttons that start remote play: HomeActivity's stream button and TvHomeActivity's
 * play button. Each test starts signed in to XboxServiceStandIn and may age the saved token with
 * ageToken before clicking. It then checks how many token refreshes the service saw, whether a
 * console chooser appeared, and the extras of the WebRtcRemotePlayActivity intent found by
 * waitForStarted. setUp sets the static first-run flags of both home classes, and tearDown puts
 * them back.
 */
package com.bellarex.xbxplay;

import static com.bellarex.xbxplay.SignInTest.LOGIN;
import static com.bellarex.xbxplay.SignInTest.dialogMessage;
import static com.bellarex.xbxplay.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;
import com.bellarex.xbxplay.tv.TvHomeActivity;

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

import java.util.concurrent.TimeUnit;

import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private XboxServiceStandIn service;
    private Context context;
    private XboxServiceStandIn.Console livingRoom;

    @Before
    public void setUp() throws Exception {
        // Clears the cached PreferenceManager so credentials saved during an earlier test are not
        // reused.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        context = RuntimeEnvironment.getApplication();
        // What the home screens' GL renderer probe saves on a device.
        context.getSharedPreferences("XBX_PLAY_SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("GL_RENDERER", "stand-in renderer").putString("BUILD_INFO", Build.FINGERPRINT).commit();
        // The startup prompts and their token refresh have run in this process already.
        HomeActivity.sIsFirstResume = false;
        HomeActivity.sHasShownPrompts = true;
        // The TV home's own static flags, set the same way.
        TvHomeActivity.firstRun = false;
        TvHomeActivity.layoutHandled = true;
        service = new XboxServiceStandIn();
        service.addAccount(LOGIN, "Player One");
        livingRoom = service.addConsole(LOGIN, "Living Room", "XboxSeriesX", "On");
        // Accounts and consoles are added before start here. signIn then leaves LOGIN's
        // credentials saved, which ageToken and tokenAgeMinutes read back.
        service.start();
        SignInTest.signIn(LOGIN);
    }

    @After
    public void tearDown() {
        service.stop();
        // Puts the statics back to first-run values, the same ones AboutHelpTest sets for
        // HomeActivity, so the next test class does not inherit this class's settings.
        HomeActivity.sIsFirstResume = true;
        HomeActivity.sHasShownPrompts = false;
        TvHomeActivity.firstRun = true;
        TvHomeActivity.layoutHandled = false;
    }

    /**
     * Counts exact matches of the token request line. Tests compare against a count taken just
     * before they act, so requests made during sign-in do not matter.
     */
    private long tokenRequests() {
        return service.requests.stream().filter("POST /oauth20_token.srf"::equals).count();
    }

    /** Ages the saved token past the 30 minutes after which it is refreshed, by the wall clock, as after sleep or a restart. */
    private void ageToken() {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        XBoxLiveResult saved = preferences.getXBoxLiveCredentialsForUserId(preferences.getSelectedXBoxLiveUser());
        // The timestamp is private, so it is moved back 31 minutes by reflection and the
        // credentials are saved again. 31 rather than 30 keeps the token past the limit with a
        // minute to spare.
        ReflectionHelpers.setField(saved.getOAuthTokenResult(), "timestamp", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(31));
        preferences.saveOrUpdateXBoxLiveCredentials(saved);
    }

    /**
     * Whole minutes since the saved timestamp, truncated: 0 right after a refresh, 31 after
     * ageToken with no refresh.
     */
    private long tokenAgeMinutes() {
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        XBoxLiveResult saved = preferences.getXBoxLiveCredentialsForUserId(preferences.getSelectedXBoxLiveUser());
        return TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - saved.getOAuthTokenResult().getTimestamp());
    }

    /** The stream screen started for its result, as REMOTE_ACTIVITY. */
    private static Intent waitForStarted(Activity activity, Class<?> started) throws InterruptedException {
        // A one-element array lets the lambda keep what it finds. Each poll drains the shadow's
        // queue, discarding intents for other classes, until one names the wanted class; that
        // intent must carry the REMOTE_ACTIVITY request code.
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        waitFor(started.getSimpleName(), () -> {
            ShadowActivity.IntentForResult next;
            while (found[0] == null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (next.intent.getComponent() != null && started.getName().equals(next.intent.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertEquals(ActivityResult.REMOTE_ACTIVITY.ordinal(), found[0].requestCode);
        return found[0].intent;
    }

    /**
     * Builds a new HomeActivity on each call. The stream button must already be visible, so the
     * click exercises a button the user could actually press.
     */
    private HomeActivity clickStream() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View stream = home.findViewById(R.id.home_view_stream_selected_btn);
        assertEquals(View.VISIBLE, stream.getVisibility());
        stream.performClick();
        return home;
    }

    @Test
    public void streamButtonRefreshesAnOldTokenAndOffersAChoiceOfConsoles() throws Exception {
        // A second console gives two choices, so the stream button must show a chooser. The aged
        // token must cost exactly one refresh, leaving the saved token 0 minutes old.
        XboxServiceStandIn.Console den = service.addConsole(LOGIN, "Den", "XboxOne", "On");
        ageToken();
        long before = tokenRequests();

        HomeActivity home = clickStream();
        waitFor("the console chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing() && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        assertEquals(before + 1, tokenRequests());
        assertEquals(0, tokenAgeMinutes());
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Den, added after Living Room, is item 1. Choosing it must put Den's serverId, the base
        // URL, the play path, a non-empty gs token and IS_TV_DEVICE false into the started intent.
        assertEquals(den.serverId, ((XBoxServerHomeResult.Result) chooser.getListView().getAdapter().getItem(1)).getServerId());

        shadowOf(chooser).clickOnItem(1);
        Intent play = waitForStarted(home, WebRtcRemotePlayActivity.class);
        assertFalse(play.getBooleanExtra(IntentMsg.IS_TV_DEVICE.toString(), true));
        assertFalse(play.getStringExtra(IntentMsg.XBOX_GS_TOKEN.toString()).isEmpty());
        assertEquals(service.baseUrl(), play.getStringExtra(IntentMsg.XBOX_BASE_URI.toString()));
        assertEquals(XboxServiceStandIn.PLAY_PATH, play.getStringExtra(IntentMsg.XBOX_PLAY_PATH.toString()));
        assertEquals(den.serverId, play.getStringExtra(IntentMsg.XBOX_SERVER_ID.toString()));
    }

    @Test
    public void freshTokenIsKeptAndASingleConsoleStartsAtOnce() throws Exception {
        // A fresh token needs no refresh, so the count must not change, and a single console
        // starts at once without a chooser.
        long before = tokenRequests();
        HomeActivity home = clickStream();
        Intent play = waitForStarted(home, WebRtcRemotePlayActivity.class);
        assertEquals(before, tokenRequests());
        assertEquals(livingRoom.serverId, play.getStringExtra(IntentMsg.XBOX_SERVER_ID.toString()));
    }

    @Test
    public void noConsolesOrARefusedRefreshShowAMessage() throws Exception {
        // Emptying the account's consoles must lead to the no-console message.
        service.account(LOGIN).consoles.clear();
        clickStream();
        waitFor("the no-console message", () -> context.getString(R.string.no_sg_error_body).equals(dialogMessage()));

        // The service no longer knows the refresh token.
        service.stop();
        // A new service instance with the same account but no record of the token issued at
        // sign-in. The aged token then forces a refresh that fails, which gives the offline dialog
        // and the login-check toast with no POST /v2/login/user.
        service = new XboxServiceStandIn();
        service.addAccount(LOGIN, "Player One");
        service.start();
        ageToken();
        clickStream();
        waitFor("the refresh error", () -> context.getString(R.string.home_xbox_offline_detected_dialog_body).equals(dialogMessage()));
        assertEquals(context.getString(R.string.login_check_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(service.requests.contains("POST /oauth20_token.srf"));
        assertFalse(service.requests.contains("POST /v2/login/user"));
    }

    @Test
    public void tvPlayButtonStartsRemotePlayWithItsExtras() throws Exception {
        // The TV button follows the same refresh rule and starts the single console at once, but
        // must pass IS_TV_DEVICE true.
        ageToken();
        long before = tokenRequests();
        TvHomeActivity home = Robolectric.buildActivity(TvHomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.playButton.getVisibility());
        home.playButton.performClick();
        Intent play = waitForStarted(home, WebRtcRemotePlayActivity.class);
        assertEquals(before + 1, tokenRequests());
        assertEquals(0, tokenAgeMinutes());
        assertTrue(play.getBooleanExtra(IntentMsg.IS_TV_DEVICE.toString(), false));
        assertFalse(play.getStringExtra(IntentMsg.XBOX_GS_TOKEN.toString()).isEmpty());
        assertEquals(service.baseUrl(), play.getStringExtra(IntentMsg.XBOX_BASE_URI.toString()));
        assertEquals(XboxServiceStandIn.PLAY_PATH, play.getStringExtra(IntentMsg.XBOX_PLAY_PATH.toString()));
        assertEquals(livingRoom.serverId, play.getStringExtra(IntentMsg.XBOX_SERVER_ID.toString()));
    }
}
