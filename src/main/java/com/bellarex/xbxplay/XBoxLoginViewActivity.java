/*
 * Runs the account sign-in inside a WebView and turns its redirect into stored credentials.
 * onCreate starts a background thread that continues the login workflow, and each finished page
 * goes to handleRedirectUrl. On a code redirect, that method checks the state against loginResult
 * and then exchanges the code once through a LoginTask. The task calls onLoginResult, which either
 * saves the user and credentials and finishes with RESULT_OK or shows an error dialog. A
 * troubleshooting activity can also return a redirect URL through onActivityResult into the same
 * handler.
 */
package com.bellarex.xbxplay;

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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import app.dispatch.ActivityBase;

import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;

import app.logging.Logger;
import app.math.MathUtil;
import login.LoginTask;
import login.LoginTaskCallback;

import java.util.Objects;

public class XBoxLoginViewActivity extends ActivityBase implements LoginTaskCallback {

    public static final int RESULT_NONE = 0;
    public WebView webView;
    public PreferenceManager preferences;
    public ProgressDialog progressDialog;
    public OAuthManager oauthClient;
    /**
     * Holds the state of the started login; a code redirect is ignored while it is null, and
     * otherwise its state must match the redirect's state parameter before it is passed to the
     * exchange.
     */
    public XBoxLoginResult loginResult;

    /**
     * Cached enum values, indexed by request code in onActivityResult.
     */
    public ActivityResult[] activityResults;
    /**
     * Set once a code exchange begins, so later redirects, such as a reload or a troubleshooting
     * result, cannot start a second exchange.
     */
    private boolean codeExchangeStarted;

    @Override
    public final void onLoginResult(final LoginTask.Result taskResult) {
        try {
            // A result that arrives after the activity started finishing is dropped before the
            // progress dialog is touched or anything is stored.
            if (isFinishing()) return;

            progressDialog.dismiss();
            // A null result counts as an error, and a null error gives only the generic message.
            if (taskResult == null || taskResult.error != null) {
                Logger.logError("[XBoxLoginViewActivity]: XBox OAUTH could not request profile information");
                showLoginError(taskResult == null ? null : taskResult.error);
            } else {
                final XBoxLiveResult xboxLiveTokenResult = new XBoxLiveResult(taskResult.getOAuthTokenResult(), taskResult.getXBoxSisuTokenResult(), taskResult.getXBoxGssvTokenResult());
                // The signed-in user id becomes the selected user before the credentials are
                // saved.
                final String microsoftUserId = xboxLiveTokenResult.getOAuthTokenResult().getUserId();
                preferences.saveSelectedXBoxLiveUser(microsoftUserId);

                preferences.saveOrUpdateXBoxLiveCredentials(xboxLiveTokenResult);
                // An empty intent with RESULT_OK tells the caller that sign-in succeeded.
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }
        } catch (WindowManager.BadTokenException ex) {
            //The activity window is gone, nothing to show
        } catch (final Exception ex) {
            Logger.logException("[XBoxLoginViewActivity]: Unknown exception in process finish method in XBox login workflow", ex);
        }
    }

    @Override
    public final void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            //Let android handle it itself on Android 7.1 and below
            return;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    public final void handleRedirectUrl(final String url) {
        try {
            if (isFinishing()) return;

            // Only a URL with the code query counts as a successful redirect; pages with neither
            // this nor the access denied marker are ignored.
            if (url.contains("?code=")) {
                //Got the auth code, now request the XBox tokens
                if (loginResult == null) return;

                //Get both queries
                final Uri uri = Uri.parse(url);
                // The parameters are read from the parsed URI, so their order in the URL does not
                // matter; a missing parameter gives null.
                final String authorizationToken = uri.getQueryParameter("code");
                final String uriState = uri.getQueryParameter("state");

                //Make sure the state is the same as the one of the login request
                if (!Objects.equals(uriState, loginResult.getSisuState())) return;

                // The authorization code is single-use, so it is exchanged only once.
                if (codeExchangeStarted) return;
                // The flag is set before the task starts, so a redirect handled while the exchange
                // is running is ignored too.
                codeExchangeStarted = true;

                // A new non-cancelable progress dialog is stored in the field, and onLoginResult
                // dismisses this one when the task ends.
                progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.oauth_wait_xbox_token));
                progressDialog.show();

                final LoginTask.Params params = new LoginTask.Params(authorizationToken, loginResult, oauthClient);
                // The task gets the code, the login state and the OAuth client, and reports back
                // to this activity through onLoginResult.
                new LoginTask(params, this).execute(new String[0]);
            } else if (url.contains("error=access_denied")) {
                //Access was denied, show an alert
                try {
                    Logger.logFormat(new Object[]{url}, "[XBoxLoginViewActivity]: XBox OAUTH Url contained access denied. Url: {}");
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.client_error_logged_in_wrong_user_title));
                    builder.setMessage(getResources().getString(R.string.client_error_logged_in_wrong_user))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.button_text_ok), new FinishOnClickListener(this, 0));
                    builder.create().show();
                } catch (Exception ignored) {
                }
            }
        } catch (final Exception ex) {
            Logger.logException("[XBoxLoginViewActivity]: Unknown exception occurred in WebView onPageFinished", ex);
        }
    }

    public final void showLoginError(final OAuthError error) {
        // The generic message is always shown; when an error is given, its formatted summary is
        // added after a line separator.
        String errorMsg = getResources().getString(R.string.could_not_login_to_xboxlive);
        if (error != null) {
            final String errorSummary = getResources().getString(R.string.oauth_error_base_message, error);
            final StringBuilder sb = MathUtil.newStringBuilder(errorMsg);
            sb.append(System.lineSeparator());
            sb.append(errorSummary);
            errorMsg = sb.toString();
        }

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.button_text_oops));
            builder.setMessage(errorMsg)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.button_text_ok), new FinishOnClickListener(this, 1));
            builder.create().show();
        } catch (final Exception ignored) {
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code indexes the cached enum values, so it must be an ordinal below their
        // count; only RESULT_OK from the troubleshooting activity is handled.
        if (activityResults[requestCode] == ActivityResult.XBOX_LOGIN_TROUBLESHOOT && resultCode == Activity.RESULT_OK) {
            //User finished troubleshooting
            final Bundle extras = data.getExtras();
            // A missing URL extra gives an empty string, which matches neither marker in
            // handleRedirectUrl and so does nothing.
            final String url = extras.getString(IntentMsg.XBOX_LIVE_LOGIN_REDIRECT_URL.toString(), "");
            handleRedirectUrl(url);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xbox_login);

        activityResults = ActivityResult.values();
        preferences = PreferenceManager.getInstance(getApplicationContext());
        oauthClient = OAuthManager.getInstance();

        // This loading dialog is shown while the sign-in page and the workflow start.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.oauth_wait_loading));
        progressDialog.show();

        //Now configure toolbar and webView
        final Toolbar tb = findViewById(R.id.toolbar);
        tb.setTitle("");
        setSupportActionBar(tb);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        webView = findViewById(R.id.xboxlogin_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public final void onPageFinished(final WebView view, final String url) {
                // The view is hidden before the redirect is handled, so the redirect page is not
                // visible while the exchange runs.
                if (url.contains("?code=")) {
                    //Logged in, hide the view
                    webView.setVisibility(View.INVISIBLE);
                }
                // Every finished page goes through handleRedirectUrl, which ignores pages that
                // carry neither marker.
                handleRedirectUrl(url);
                super.onPageFinished(view, url);
            }

            @Override
            public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        //Continue the login workflow on a background thread
        new Thread(new androidx.activity.ActionRunnable(15, this)).start();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // Handle the toolbar's home button
        if (item.getItemId() == android.R.id.home) super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
