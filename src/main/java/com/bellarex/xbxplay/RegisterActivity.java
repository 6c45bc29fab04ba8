/*
 * Sign-in screen whose button starts the Xbox login flow through an ActionClickListener, and which
 * handles that login's result. On RESULT_OK it loads the stored Xbox Live credentials for the
 * selected user. If they exist, it locks the orientation and passes getXBoxGssvTokenResult() to
 * XboxHomeClient.loginXhomeAsync with two callbacks bound to this activity; if not, it finishes.
 * Any other result hides the status views and shows a non-cancelable login-error dialog with
 * clickable links.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import androidx.appcompat.widget.Toolbar;

import app.dispatch.ActivityBase;
import app.xbox.tasks.XboxHomeClient;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.PreferenceManager;

public class RegisterActivity extends ActivityBase {
	public TextView statusText;

	public static final int NO_ERROR = 0;
	/**
	 * Cached enum values, indexed by request code in onActivityResult.
	 */
	public ActivityResult[] activityResults;
	public PreferenceManager preferences;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		this.activityResults = ActivityResult.values();
		this.preferences =  PreferenceManager.getInstance(this.getApplicationContext());

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		statusText = findViewById(R.id.registerStatusText);
		Button loginButton = findViewById(R.id.liveIdLoginButton);
		// The listener gets code 8 and this activity.
		loginButton.setOnClickListener(new com.google.android.material.datepicker.ActionClickListener(8, this));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// Home goes back, and the method then still returns the superclass result instead
				// of true.
				super.onBackPressed();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode has to be a valid ActivityResult ordinal, or the array lookup throws.
		ActivityResult ar = this.activityResults[requestCode];

		if (ar == ActivityResult.XBOX_LOGIN_ACTIVITY) {
			// A finishing activity ignores the login result entirely.
			if (this.isFinishing()) {
				return;
			}

			if (resultCode == Activity.RESULT_OK) {
				final String xboxUserId = this.preferences.getSelectedXBoxLiveUser();
				final XBoxLiveResult xboxLiveResult = this.preferences.getXBoxLiveCredentialsForUserId(xboxUserId);
				if (xboxLiveResult == null) {
					this.finish();
				} else {
					// The orientation is pinned to its current family while the asynchronous login
					// runs.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					}

					XboxHomeClient instance = XboxHomeClient.getInstance();
					// Both callbacks hold this activity; the client instance is also passed to the
					// first one.
					instance.loginXhomeAsync(xboxLiveResult.getXBoxGssvTokenResult(), new ResultCallback(this, instance, 1), new RegisterResultCallback(this, 0));
				}
			} else {
				this.hideStatusViews();
				if (!this.isFinishing()) {
					try {
						TextView dialogTextView = new TextView(this);
						SpannableString message = new SpannableString(this.getString(R.string.register_login_error));
						Linkify.addLinks(message, Linkify.WEB_URLS);
						dialogTextView.setText(message);
						dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
						if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
						} else {
							this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						// setCancelable(false) means only the OK button, handled by
						// RegisterDialogListener, closes the dialog.
						builder.setTitle(this.getString(R.string.register_login_error_title))
								.setCancelable(false)
								.setPositiveButton(this.getString(R.string.ok), new RegisterDialogListener(this, 0))
								.setMessage(message);
						Dialog dialog = builder.create();
						// The message view exists only after show(), which is why link handling is
						// applied to it here.
						dialog.show();
						((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
					} catch (Exception ignored) {
					}
				}
			}
		}
	}

	/**
	 * The progress layout is looked up on each call, since no field keeps it.
	 */
	public final void hideStatusViews() {
		this.statusText.setVisibility(View.GONE);
		findViewById(R.id.progressLayout).setVisibility(View.GONE);
	}
}
