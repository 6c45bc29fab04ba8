package com.bellarex.xbxplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;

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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import converter.DualSenseMappingConverter;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * The one account every test signs in with; it owns a single console that is switched on.
     */
    static final String LOGIN = "player@example.com";

    private XboxServiceStandIn service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears the cached store so each test's PreferenceManager reads its file again.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        context = RuntimeEnvironment.getApplication();
        service = new XboxServiceStandIn();
        service.addAccount(LOGIN, "Player One");
        service.addConsole(LOGIN, "Living Room", "XboxSeriesX", "On");
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /**
     * Idles before each check so callbacks posted from other threads have run. The condition is
     * tested before the deadline, so it gets at least one try; fail throws and ends the loop after
     * 10 seconds of wall time, with 10 ms sleeps between polls.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog exists or the latest one was dismissed, so callers can poll on it.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        // Null for a dialog without a message view.
        return message == null ? null : message.getText().toString();
    }

    /** Opens the login screen as the register screen does, waits for its sign-in page and returns it. */
    static XBoxLoginViewActivity openLoginScreen(Intent intent) throws InterruptedException {
        XBoxLoginViewActivity login = Robolectric.buildActivity(XBoxLoginViewActivity.class, intent).setup().get();
        ShadowWebView web = shadowOf(login.webView);
        // The page may load after setup returns, so this waits until the WebView has loaded any
        // URL.
        waitFor("the sign-in page", () -> web.getLastLoadedUrl() != null);
        return login;
    }

    static void browse(XBoxLoginViewActivity login, String redirect) {
        // Stands in for the browser finishing a navigation; the login screen reacts to the URL
        // passed here.
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, redirect);
    }

    /** Signs in through the register and login screens; returns the register screen. */
    static RegisterActivity signIn(String login) throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.liveIdLoginButton).performClick();
        // The click must start the login screen for a result, with the XBOX_LOGIN_ACTIVITY ordinal
        // as its request code.
        ShadowActivity.IntentForResult started = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(XBoxLoginViewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal(), started.requestCode);

        XBoxLoginViewActivity loginScreen = openLoginScreen(started.intent);
        browse(loginScreen, XboxServiceStandIn.browseSignIn(shadowOf(loginScreen.webView).getLastLoadedUrl(), login));
        waitFor("the login screen to finish", loginScreen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(loginScreen).getResultCode());
        // The login screen's result is delivered to the register screen by hand, with the same
        // intent, code and data.
        shadowOf(register).receiveResult(started.intent, shadowOf(loginScreen).getResultCode(), shadowOf(loginScreen).getResultIntent());
        String registered = register.getString(R.string.message_successfully_registered);
        // Registration completes asynchronously, and its success is shown by a toast.
        waitFor("the success message", () -> registered.equals(ShadowToast.getTextOfLatestToast()));
        return register;
    }

    @Test
    public void signInSavesCredentialsAndRegistersTheConsoles() throws Exception {
        signIn(LOGIN);

        XboxServiceStandIn.Account account = service.account(LOGIN);
        PreferenceManager preferences = PreferenceManager.getInstance(context);
        assertEquals(account.userId, preferences.getSelectedXBoxLiveUser());
        XBoxLiveResult saved = preferences.getXBoxLiveCredentialsForUserId(account.userId);
        assertEquals("Player One", DualSenseMappingConverter.getUserName(saved.getXBoxSisuTokenResult()));
        assertFalse(saved.getXBoxGssvTokenResult().getToken().isEmpty());
        // containsAll checks only that each request occurred, not their order or count; the whole
        // log is the failure message.
        assertTrue(service.requests.toString(), service.requests.containsAll(java.util.Arrays.asList("POST /device/authenticate",
                "POST /authenticate", "GET /oauth20_authorize.srf", "POST /oauth20_token.srf", "POST /authorize", "POST /xsts/authorize")));
        assertTrue(service.requests.containsAll(java.util.Arrays.asList("POST /v2/login/user", "GET /v6/servers/home")));
        assertTrue(preferences.isXBoxConsoleRegistered());
    }

    @Test
    public void deniedOrMismatchedRedirectsSignNobodyIn() throws Exception {
        // Opened directly, without the register screen.
        Intent intent = new Intent(context, XBoxLoginViewActivity.class);
        XBoxLoginViewActivity login = openLoginScreen(intent);
        String page = shadowOf(login.webView).getLastLoadedUrl();

        // A code for another sign-in request (other state) is ignored.
        String granted = XboxServiceStandIn.browseSignIn(page, LOGIN);
        // Only the state value changes and the code stays valid, so the screen must not exchange
        // it; the assertion checks that no token request was made.
        browse(login, granted.replaceAll("state=[^&]*", "state=other"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.requests.contains("POST /oauth20_token.srf"));

        // A code the service rejects shows the login error.
        browse(login, granted.replaceAll("code=[^&]*", "code=M.forged"));
        // A forged code makes the token exchange fail; the dialog begins with the localized prefix
        // and then gives the failure text.
        waitFor("the login error", () -> dialogMessage() != null && dialogMessage().startsWith(context.getString(R.string.could_not_login_to_xboxlive)));
        assertTrue(dialogMessage(), dialogMessage().contains("OAuth token request failed"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the error finishes the screen with RESULT_CANCELED, and the selected user
        // stays an empty string.
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals("", PreferenceManager.getInstance(context).getSelectedXBoxLiveUser());

        // Cancelling on the sign-in page (access_denied) shows its error.
        XBoxLoginViewActivity denied = openLoginScreen(intent);
        browse(denied, XboxServiceStandIn.browseSignIn(shadowOf(denied.webView).getLastLoadedUrl(), null));
        assertEquals(context.getString(R.string.client_error_logged_in_wrong_user), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(denied.isFinishing());

        // The register screen reports the failed sign-in.
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.findViewById(R.id.liveIdLoginButton).performClick();
        // A cancelled result with no data intent is what makes the register screen show its own
        // error.
        shadowOf(register).receiveResult(shadowOf(register).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(context.getString(R.string.register_login_error), dialogMessage());
    }

    @Test
    public void unreachableServiceShowsTheLoginError() throws Exception {
        // Stopped before the login screen is built, so its first request fails and no page is ever
        // loaded.
        service.stop();
        XBoxLoginViewActivity login = Robolectric.buildActivity(XBoxLoginViewActivity.class).setup().get();
        waitFor("the login error", () -> dialogMessage() != null && dialogMessage().startsWith(context.getString(R.string.could_not_login_to_xboxlive)));
        assertNull(shadowOf(login.webView).getLastLoadedUrl());
    }

    @Test
    public void troubleshootReturnsThePastedRedirectWhichSignsIn() throws Exception {
        XBoxLoginViewActivity login = openLoginScreen(new Intent(context, XBoxLoginViewActivity.class));
        String page = shadowOf(login.webView).getLastLoadedUrl();

        // The troubleshoot screen gets the sign-in page URL as an extra; its button opens that URL
        // with ACTION_VIEW.
        Intent troubleshootIntent = new Intent(login, XBoxLiveTroubleshootViewActivity.class)
                .putExtra(IntentMsg.XBOX_LIVE_LOGIN_URL.toString(), page);
        XBoxLiveTroubleshootViewActivity troubleshoot = Robolectric.buildActivity(XBoxLiveTroubleshootViewActivity.class, troubleshootIntent).setup().get();
        troubleshoot.findViewById(R.id.openPsnLoginWebsiteButton).performClick();
        Intent browser = shadowOf(troubleshoot).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(page, browser.getDataString());

        EditText paste = troubleshoot.findViewById(R.id.psnLoginRedirectEditText);
        // Setting the text alone triggers the check: text that is not a redirect leaves the screen
        // open.
        paste.setText("not a redirect");
        assertFalse(troubleshoot.isFinishing());
        String redirect = XboxServiceStandIn.browseSignIn(page, LOGIN);
        paste.setText(redirect);
        // A valid redirect finishes the screen at once, with no idling, and returns it in the
        // result intent.
        assertTrue(troubleshoot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(troubleshoot).getResultCode());
        Intent result = shadowOf(troubleshoot).getResultIntent();
        assertEquals(redirect, result.getStringExtra(IntentMsg.XBOX_LIVE_LOGIN_REDIRECT_URL.toString()));

        // The troubleshoot result is passed straight to the login screen under the
        // XBOX_LOGIN_TROUBLESHOOT code, which then completes the sign-in and selects the account's
        // user.
        login.onActivityResult(ActivityResult.XBOX_LOGIN_TROUBLESHOOT.ordinal(), Activity.RESULT_OK, result);
        waitFor("the login screen to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(service.account(LOGIN).userId, PreferenceManager.getInstance(context).getSelectedXBoxLiveUser());
    }
}
