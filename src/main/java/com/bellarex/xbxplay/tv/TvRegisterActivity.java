/*
 * TV registration screen that runs a sign-in flow. retryRegistration starts the login view
 * activity for a result, and onActivityResult maps the request code back through the cached enum
 * values. On a failed result it hides the status views and shows a non-cancelable error dialog. On
 * success it loads the stored credentials for the selected user and passes their token to the
 * shared home client's asynchronous login with two callbacks. It finishes instead if no
 * credentials are stored.
 */
package com.bellarex.xbxplay.tv;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.dispatch.ActivityBase;
import app.tv.listeners.RegisterClickListener;
import app.tv.listeners.RegisterResultCallback;
import app.xbox.tasks.XboxHomeClient;

import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.ResultCallback;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.PreferenceManager;

public class TvRegisterActivity extends ActivityBase {
    public final static int NO_FLAGS = 0;

    /**
     * Cached enum values, indexed by the request code in onActivityResult.
     */
    public ActivityResult[] activityResults;

    public PreferenceManager preferences;
    public TextView statusText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window layout
        setContentView(R.layout.activity_register_tv);

        activityResults = ActivityResult.values();
        preferences = PreferenceManager.getInstance(getApplicationContext());
        statusText = findViewById(R.id.register_status);

        Button retryButton = findViewById(R.id.register_retry);
        retryButton.setOnClickListener(new com.google.android.material.datepicker.ActionClickListener(13, this));

    }

    /**
     * Hides the status text and the manage_buttons view, so that only the failure dialog remains
     * visible.
     */
    public final void hideStatus() {
        statusText.setVisibility(View.GONE);

        View view = findViewById(R.id.manage_buttons);
        view.setVisibility(View.GONE);
    }

    @Override
    public final void onActivityResult(int result, int resultCode, Intent data) {
        super.onActivityResult(result, resultCode, data);

        // The request code is used as an ordinal index; a code outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        ActivityResult activityResult = activityResults[result];

        switch (activityResult) {
            case XBOX_LOGIN_ACTIVITY:
                // Results that arrive while the activity is finishing are dropped.
                if (isFinishing()) {
                    return;
                }

                // Any code other than RESULT_OK counts as a failure, including RESULT_CANCELED
                // when the login screen is left with back.
                if (resultCode != RESULT_OK) {
                    // The user needs to retry authentication
                    hideStatus();

                    if (!isFinishing()) {
                        try {
                            // Use a spannable to allow us links
                            TextView message = new TextView(TvRegisterActivity.this);
                            SpannableString s = new SpannableString(getString(R.string.device_login_failed_desc));
                            Linkify.addLinks(s, Linkify.WEB_URLS);
                            message.setText(s);
                            message.setMovementMethod(LinkMovementMethod.getInstance());

                            // Pins the current orientation with the same rule the port-forwarding
                            // screen uses: landscape maps to sensor landscape, and anything else
                            // maps to sensor portrait.
                            Configuration config = getResources().getConfiguration();
                            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            else
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                            AlertDialog.Builder builder = new AlertDialog.Builder(TvRegisterActivity.this);
                            builder.setTitle(getString(R.string.device_login_failed_title));
                            // Not cancelable, so the OK button and its RegisterClickListener are
                            // the only way out.
                            builder.setCancelable(false);
                            builder.setPositiveButton(getString(R.string.ok), new RegisterClickListener(this, 0));
                            builder.setMessage(s);
                            AlertDialog alert = builder.create();
                            alert.show();

                            // Make the textview clickable. Must be called after show()
                            ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    // The selected user's ID picks which stored credentials to use.
                    String liveId = preferences.getSelectedXBoxLiveUser();

                    // Get the XBoxLive credentials for this user
                    XBoxLiveResult result1 = preferences.getXBoxLiveCredentialsForUserId(liveId);

                    // Check for failure
                    if (result1 == null) {
                        // No stored credentials means there is nothing to log in with, so the
                        // screen closes without contacting the client.
                        finish();
                        return;
                    }

                    // Locked before the asynchronous login starts, so a rotation does not recreate
                    // the activity while the request is pending.
                    Configuration config = getResources().getConfiguration();
                    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    else
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                    // Shared client instance. The call returns immediately, and the outcome
                    // arrives through the two callbacks, which are built with this activity.
                    XboxHomeClient connection = XboxHomeClient.getInstance();
                    // Log in with the GSSV token
                    connection.loginXhomeAsync(result1.getXBoxGssvTokenResult(), new ResultCallback(this, connection, 7), new RegisterResultCallback(this, 0));
                }
                break;
            default:
                break;
        }
    }

    public final void retryRegistration() {
        // The request code is the enum ordinal, which onActivityResult uses to index back into
        // activityResults.
        startActivityForResult(new Intent(this, TvXBoxLoginViewActivity.class), ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal());
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
        }

        // Home still falls through to the superclass after onBackPressed, so the superclass
        // decides the return value.
        return super.onOptionsItemSelected(item);
    }
}
