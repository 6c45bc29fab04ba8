/*
 * Robolectric tests of TV sign-in in a landscape television configuration, run against an
 * XboxServiceStandIn seeded with one account and one powered-on console. The register screen's
 * retry button starts the login screen for a result. openLogin waits until that screen has loaded
 * its sign-in page. browse asks the service for the redirect that the chosen account would reach
 * and reports it to the WebView client as a finished page. The login screen's result is then
 * passed back to the register screen with receiveResult. The polling and dialog helpers come from
 * SignInTest.
 */
package com.bellarex.xbxplay.tv;

import static com.bellarex.xbxplay.SignInTest.dialogMessage;
import static com.bellarex.xbxplay.SignInTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.PreferenceManager;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import converter.DualSenseMappingConverter;
import xboxservice.XboxServiceStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land-television")
public class TvSignInTest {

    /**
     * The same login seeds the service in setUp and is passed to browse in the success test.
     */
    private static final String LOGIN = "couch@example.com";

    private XboxServiceStandIn service;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Clears the preference singleton so the stored user and credentials start empty for each
        // test.
        ReflectionHelpers.setStaticField(PreferenceManager.class, "managerInstance", null);
        context = RuntimeEnvironment.getApplication();
        service = new XboxServiceStandIn();
        service.addAccount(LOGIN, "Couch Player");
        service.addConsole(LOGIN, "Lounge", "XboxSeriesS", "On");
        service.start();
    }

    @After
    public void tearDown() {
        service.stop();
    }

    /** Starts the TV login screen from the register screen's button and waits for its sign-in page. */
    private static TvXBoxLoginViewActivity openLogin(TvRegisterActivity register, ShadowActivity.IntentForResult[] started) throws Exception {
        register.findViewById(R.id.register_retry).performClick();
        started[0] = shadowOf(register).getNextStartedActivityForResult();
        assertEquals(TvXBoxLoginViewActivity.class.getName(), started[0].intent.getComponent().getClassName());
        assertEquals(ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal(), started[0].requestCode);
        TvXBoxLoginViewActivity login = Robolectric.buildActivity(TvXBoxLoginViewActivity.class, started[0].intent).setup().get();
        // The page loads off the main thread path, so the test polls until the WebView reports a
        // loaded URL.
        waitFor("the sign-in page", () -> shadowOf(login.webView).getLastLoadedUrl() != null);
        return login;
    }

    /**
     * Robolectric's WebView does not navigate, so the redirect is fed to onPageFinished by hand.
     * The denial test passes null for the account.
     */
    private static String browse(TvXBoxLoginViewActivity login, String account) throws Exception {
        String redirect = XboxServiceStandIn.browseSignIn(shadowOf(login.webView).getLastLoadedUrl(), account);
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, redirect);
        return redirect;
    }

    @Test
    public void tvSignInSavesCredentialsAndRegistersTheConsole() throws Exception {
        TvRegisterActivity register = Robolectric.buildActivity(TvRegisterActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TvXBoxLoginViewActivity login = openLogin(register, started);
        String redirect = browse(login, LOGIN);
        // a second report of the redirect page does not exchange its single-use code again
        shadowOf(login.webView).getWebViewClient().onPageFinished(login.webView, redirect);
        // Finishing happens after the code exchange, so it is polled instead of checked at once.
        waitFor("the login screen to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        PreferenceManager preferences = PreferenceManager.getInstance(context);
        // The stored selected user must be the userId that the service gave the account. The user
        // name decoded from the stored token must be the name the account was seeded with.
        String userId = service.account(LOGIN).userId;
        assertEquals(userId, preferences.getSelectedXBoxLiveUser());
        assertEquals("Couch Player", DualSenseMappingConverter.getUserName(preferences.getXBoxLiveCredentialsForUserId(userId).getXBoxSisuTokenResult()));

        // The register screen receives the same result code and intent that the login screen set,
        // as it would on a device.
        shadowOf(register).receiveResult(started[0].intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        String registered = context.getString(R.string.message_successfully_registered);
        waitFor("the success message", () -> registered.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(service.requests.contains("GET /v6/servers/home"));
        // Exactly one token request reaches the service, even though the redirect page was
        // reported twice.
        assertEquals(1, Collections.frequency(service.requests, "POST /oauth20_token.srf"));
        assertTrue(preferences.isXBoxConsoleRegistered());
    }

    @Test
    public void tvDeniedSignInShowsItsErrorAndTheRetry() throws Exception {
        TvRegisterActivity register = Robolectric.buildActivity(TvRegisterActivity.class).setup().get();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TvXBoxLoginViewActivity login = openLogin(register, started);
        browse(login, null);
        assertEquals(context.getString(R.string.app_tv_unsupported_account_message), dialogMessage());
        // Pressing the dialog's positive button finishes the login screen, and the selected user
        // stays an empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
        assertEquals("", PreferenceManager.getInstance(context).getSelectedXBoxLiveUser());

        // Replaying the failed result makes the register screen show its login-failed dialog.
        shadowOf(register).receiveResult(started[0].intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(context.getString(R.string.device_login_failed_desc), dialogMessage());
    }
}
