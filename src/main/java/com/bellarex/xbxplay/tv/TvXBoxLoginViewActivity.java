/*
 * Drives sign-in in three stages that share loginResult, codeExchangeStarted and progressDialog.
 * onCreate shows a progress dialog, sets up the WebView and starts a background thread that calls
 * loginXboxLive and posts a TaskDispatcher built with either the result or the error back to the
 * UI thread. Redirect URLs reach handleRedirectUrl from two places: the WebView client after each
 * page finishes, and onActivityResult when the troubleshoot screen returns one. A failed code
 * exchange or an access_denied redirect ends in a dialog whose OK button goes to
 * FinishOnClickListener.
 */
package com.bellarex.xbxplay.tv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xbxplay.FinishOnClickListener;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;

import app.dispatch.ActivityBase;

import listeners.WebViewTouchListener;

import app.dispatch.TaskDispatcher;
import app.logging.Logger;

import login.LoginTask;
import login.LoginTaskCallback;

import java.util.Objects;

/**
 * Shows the Microsoft sign-in page in a WebView and watches each finished URL for the redirect
 * that carries the authorization code. It exchanges the code through LoginTask, and
 * onLoginResult stores the result and closes the activity.
 */
public class TvXBoxLoginViewActivity extends ActivityBase implements LoginTaskCallback {

    public static final int RESULT_NONE = 0;
    public WebView webView;
    public ProgressDialog progressDialog;
    /**
     * Null until assigned from the sign-in request. handleRedirectUrl compares a redirect's state
     * parameter with its getSisuState() and passes it to LoginTask.
     */
    public XBoxLoginResult loginResult;

    public PreferenceManager preferenceManager;
    public OAuthManager oAuthManager;
    /**
     * Cached ActivityResult.values(), indexed directly by requestCode in onActivityResult, so each
     * request code must be the ordinal of its ActivityResult constant.
     */
    public ActivityResult[] activityResults;
    /**
     * Set by the first code redirect that passes every check, and never cleared in this class. Any
     * later redirect, from the WebView or from onActivityResult, is then ignored.
     */
    private boolean codeExchangeStarted;

    /**
     * Views and managers are assigned before the background thread starts because its lambda reads
     * oAuthManager and posts to webView.
     */
    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity", "ClickableViewAccessibility"})
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_xbox_login_view);

        activityResults = ActivityResult.values();

        preferenceManager = PreferenceManager.getInstance(this.getApplicationContext());
        oAuthManager = OAuthManager.getInstance();

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        // Not cancelable, so the dialog stays up until code dismisses it or replaces the field.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.progress_dialog_xbox_login));
        progressDialog.show();

        final Toolbar toolbar = findViewById(R.id.toolbar);
        // An empty title leaves only the up button enabled below on the toolbar.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        webView = findViewById(R.id.activity_tv_login_web_view);
        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the sign-in page, which is why SetJavaScriptEnabled is
        // suppressed on onCreate.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String urlNewString, Bitmap bitmap) {
                super.onPageStarted(view, urlNewString, bitmap);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the page as soon as a code redirect finishes loading. It is hidden even
                // when handleRedirectUrl then ignores the URL, for example on a state mismatch or
                // before loginResult exists.
                if (url.contains("?code=")) {
                    webView.setVisibility(View.INVISIBLE);
                }

                handleRedirectUrl(url);

                super.onPageFinished(view, url);
            }
        });

        // loginXboxLive runs off the main thread, and the URL is loaded through post because
        // the WebView may only be used on the UI thread. Until loginResult is set,
        // handleRedirectUrl ignores code redirects.
        Thread t = new Thread(() -> {
            OAuthResult<XBoxLoginResult> result = oAuthManager.loginXboxLive();
            // wasSuccessful picks the payload: result.result on success, result.error otherwise.
            webView.post(result.wasSuccessful() ? new TaskDispatcher(this, 19, result.result) : new TaskDispatcher(this, 2, result.error));
        });
        t.start();

        // Gives the WebView focus so key input goes to the page.
        webView.requestFocus(View.FOCUS_DOWN);
        webView.setOnTouchListener(new WebViewTouchListener());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration)
    {
        // Configuration overrides are skipped up to API 25
        if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
            return;

        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // The up arrow acts as back, and the call still falls through to super afterwards.
        if (i == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // requestCode must lie within 0 to activityResults.length - 1, or the array access throws.
        ActivityResult activityResult = activityResults[requestCode];
        if (activityResult == ActivityResult.XBOX_LOGIN_TROUBLESHOOT && resultCode == Activity.RESULT_OK){
            Bundle bundle = data.getExtras();
            // A missing extra becomes the empty string. That matches neither "?code=" nor
            // "error=access_denied", so handleRedirectUrl does nothing.
            String redirectUrl = bundle.getString(IntentMsg.XBOX_LIVE_LOGIN_REDIRECT_URL.toString(), "");
            handleRedirectUrl(redirectUrl);
        }
    }

    /**
     * Starts LoginTask for a code redirect only when three checks pass: loginResult is set, the
     * state query parameter equals loginResult.getSisuState(), and no exchange has started. An
     * access_denied URL instead shows the unsupported-account dialog. Other URLs are ignored, and
     * exceptions are logged, not thrown.
     */
    public void handleRedirectUrl(String url){

        try {
            // Once the activity is finishing, no dialog or task is started on the closing window.
            if (isFinishing()) {
                return;
            }

            // Matching is on the literal "?code=", so code must be the first query parameter. A
            // URL ending "?state=x&code=y" does not match here.
            if (url.contains("?code=")) {
                if (loginResult == null) {
                    return;
                }

                Uri uri = Uri.parse(url);
                String authorizationCode = uri.getQueryParameter("code");

                String state = uri.getQueryParameter("state");
                // Objects.equals lets an absent state match only a null sisu state. A redirect
                // with state "abc" against an expected "abd" returns before anything starts.
                if (!Objects.equals(state, loginResult.getSisuState())) {
                    return;
                }

                // The authorization code is single-use, so it is exchanged only once.
                if (codeExchangeStarted) {
                    return;
                }
                codeExchangeStarted = true;

                // Creates a fresh progress dialog for the profile step. onLoginResult dismisses
                // whichever dialog the field holds at that time.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.progress_dialog_xbox_profile));
                progressDialog.show();

                // The task reports back to this activity through onLoginResult.
                LoginTask loginTask = new LoginTask(new LoginTask.Params(authorizationCode, loginResult, oAuthManager), this);
                loginTask.execute();

                return;
            }

            // Reached only for URLs without "?code=".
            if (url.contains("error=access_denied")) {
                try {
                    Logger.warnWithArgs(new Object[]{url}, "[XBoxLoginViewActivity]: XBox OAUTH Url contained access denied. Url: {}");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.app_tv_unsupported_account));
                    builder.setMessage(getResources().getString(R.string.app_tv_unsupported_account_message))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.dialog_ok), new FinishOnClickListener(this, 0));
                    final AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception ignored) { }
            }
        } catch (Exception e) {
            Logger.error("[XBoxLoginViewActivity]: Unknown exception occurred in WebView onPageFinished", e);
        }
    }

    @Override
    public void onLoginResult(LoginTask.Result result) {
        try {
            if (isFinishing()) {
                return;
            }

            // Dismissed before either branch, so the profile dialog does not stay over the error
            // dialog or the finishing activity.
            progressDialog.dismiss();

            if (result != null && result.error == null) {
                XBoxLiveResult xboxLiveResult = new XBoxLiveResult(result.getOAuthTokenResult(),
                        result.getXBoxSisuTokenResult(), result.getXBoxGssvTokenResult());

                String selectedUserId = xboxLiveResult.getOAuthTokenResult().getUserId();
                // The user id from the OAuth token becomes the selected user, and the full
                // XBoxLiveResult is stored or updated under it.
                preferenceManager.saveSelectedXBoxLiveUser(selectedUserId);
                preferenceManager.saveOrUpdateXBoxLiveCredentials(xboxLiveResult);

                // The caller gets RESULT_OK with an empty Intent. The credentials travel through
                // preferences, not through the Intent.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            } else {
                Logger.warn("[XBoxLoginViewActivity]: XBox OAUTH could not request profile information");
                // A null result passes a null error, which shows only the base message.
                showLoginError(result == null ? null : result.error);
            }
        } catch (WindowManager.BadTokenException ignored) {
        } catch (Exception e) {
            Logger.error("[XBoxLoginViewActivity]: Unknown exception in process finish method in XBox login workflow", e);
        }
    }

    /**
     * A null error gives just the base message. Otherwise a line separator and a detailed string
     * formatted with the error are appended. The OK button goes to FinishOnClickListener with 1,
     * unlike the access_denied dialog which uses 0.
     */
    public void showLoginError(OAuthError error){
        String baseMessage = getResources().getString(R.string.oauth_xbox_profile_error);
        String message = baseMessage;
        if (error != null) {
            StringBuilder stringBuilder = new StringBuilder(baseMessage).append(System.lineSeparator());
            stringBuilder.append(getResources().getString(R.string.oauth_xbox_profile_error_detailed, error));

            message = stringBuilder.toString();
        }

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.app_tv_login_failed));
            builder.setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.dialog_ok), new FinishOnClickListener(this, 1));
            final AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception ignored) { }
    }
}
