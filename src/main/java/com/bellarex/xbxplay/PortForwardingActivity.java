/*
 * Runs a port-forwarding wizard screen. On a first start it locks the orientation, shows the
 * progress layout and starts a PortForwardingTask on a new thread; another run starts when an IP
 * comes back from the enter-IP activity. Results from the shared PortForwardingController arrive
 * through ForwardingCallback, which reposts each one to the main looper. While the progress layout
 * is visible, back and up navigation only show a please-wait message. The current dialog is kept
 * in one field, and the public IP and its error flag are saved with the instance state, so a
 * recreated screen with either set does not start the task again.
 */
package com.bellarex.xbxplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.dispatch.ActivityBase;
import app.dispatch.TaskDispatcher;
import app.tasks.PortForwardingController;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;
import androidx.core.content.ContextCompat;
import app.logging.Logger;
import app.net.PortMappingRequest;
import app.model.Protocol;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;
import util.UiUtils;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class PortForwardingActivity extends ActivityBase {
	/**
	 * Static and shared by every instance: four requests, UDP and TCP for port 9002 and for port
	 * 3074, with both port arguments equal in each.
	 */
	public static final ArrayList<PortMappingRequest> portMappings = new ArrayList<>();
	static {
		portMappings.add(new PortMappingRequest(Protocol.UDP, 9002, 9002, "XBox Remote Play 9002 UDP"));
		portMappings.add(new PortMappingRequest(Protocol.TCP, 9002, 9002, "XBox Remote Play 9002 TCP"));
		portMappings.add(new PortMappingRequest(Protocol.UDP, 3074, 3074, "XBox Remote Play 3074 UDP"));
		portMappings.add(new PortMappingRequest(Protocol.TCP, 3074, 3074, "XBox Remote Play 3074 TCP"));
	}

	public TextView statusText;
	public TextView publicIpText;
	public RelativeLayout progressLayout;
	public TextView errorText;
	/**
	 * Set only from the IP typed in the enter-IP activity, parsed in onActivityResult before the
	 * second kind of task run.
	 */
	public InetAddress publicAddress = null;
	/**
	 * These volatile fields give cross-thread visibility; the activity is handed to
	 * PortForwardingTask instances that run on their own threads.
	 */
	public volatile int retryCount = 0;
	/**
	 * Holds at most one shown dialog; every dialog path calls dismissDialog before storing a new
	 * one here.
	 */
	public AlertDialog dialog = null;
	public PortForwardingController discovery;
	public volatile String publicIp = "";
	public volatile boolean publicIpException = false;
	public final Object lock = new Object();
	/**
	 * Cached ActivityResult.values(), indexed by request code in onActivityResult.
	 */
	public ActivityResult[] activityResults;
	public PreferenceManager preferences;
	public WifiManager wifiManager;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.port_forwarding_wizard);

		activityResults = ActivityResult.values();

		preferences = PreferenceManager.getInstance(this.getApplicationContext());

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		progressLayout = findViewById(R.id.progressLayout);
		statusText = findViewById(R.id.statusText);
		errorText = findViewById(R.id.errorStatusText);
		publicIpText = findViewById(R.id.pulicIpText);

		Button retry = findViewById(R.id.wizardRetryButton);
		// retryClickListener is already set here, because field initializers run while the
		// activity is constructed, before onCreate.
		retry.setOnClickListener(retryClickListener);
		Context context = this.getApplicationContext();
		wifiManager = (WifiManager) context.getSystemService(WIFI_SERVICE);

		// A missing bundle or key gives "" and false, the same as a fresh start.
		this.publicIp = savedInstanceState != null ? savedInstanceState.getString("PUBLIC_IP_KEY", "") : "";
		this.publicIpException = savedInstanceState != null && savedInstanceState.getBoolean("PUBLIC_IP_EXCEPTION", false);

		// Work starts only when neither value was saved; for example, after a rotation with a
		// non-empty publicIp the bundle restores it and no new thread is started.
		if (this.publicIp.isEmpty() && !this.publicIpException) {
			this.publicIpText.setVisibility(View.GONE);
			this.statusText.setVisibility(View.GONE);
			this.errorText.setVisibility(View.VISIBLE);
			this.progressLayout.setVisibility(View.VISIBLE);
			// Locked before the worker starts, so the screen cannot switch between portrait and
			// landscape while the task runs.
			lockScreenOrientation();
			new Thread(new PortForwardingTask(PortForwardingActivity.this, 1)).start();
		}

		// Lazily created singleton shared by all instances of this activity, so a recreated
		// activity reuses the same controller and callback list.
		if (PortForwardingController.instance == null) {
			PortForwardingController.instance = new PortForwardingController();
		}

		this.discovery = PortForwardingController.instance;
		PortForwardingController.PortForwardingCallback listener = discoveryListener;
		try {
			// The controller keeps only a weak reference; the discoveryListener field holds the
			// strong one for as long as the activity lives. Failures are ignored so onCreate still
			// finishes.
			discovery.callbacks.add(new WeakReference<>(listener));
		} catch (Exception e) {
			//ignore
		}
	}

	@Override
	public final void onBackPressed() {
		// A visible progress layout means work is running, so leaving is refused and a please-wait
		// message is shown instead.
		if (this.progressLayout.getVisibility() != View.VISIBLE) {
			super.onBackPressed();
		} else {
			UiUtils.showMessage(PortForwardingActivity.this, getString(R.string.port_forwarding_wizard_please_wait), ContextCompat.getColor(PortForwardingActivity.this, R.color.wizard_status_update_error));
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The same rule applies to the toolbar up arrow; true is returned in both cases, so
			// the superclass never handles home.
			if (this.progressLayout.getVisibility() != View.VISIBLE) {
				super.onBackPressed();
			} else {
				UiUtils.showMessage(this, getString(R.string.port_forwarding_wizard_please_wait), ContextCompat.getColor(this, R.color.wizard_status_update_error));
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressLint("SourceLockedOrientationActivity")
	public final void lockScreenOrientation() {
		// Get the current orientation of the device
		int orientation = getResources().getConfiguration().orientation;
		// SENSOR_LANDSCAPE and SENSOR_PORTRAIT still allow the two directions of the current
		// orientation but block a change to the other one.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Lock to landscape orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			// Lock to portrait orientation
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed and the listener is unregistered, so neither outlives the
		// activity.
		dismissDialog();
		if (discovery != null) {
			discovery.removeCallback(discoveryListener);
		}
	}

	/**
	 * Null-safe; clearing the field makes a second call do nothing.
	 */
	public final void dismissDialog() {
		if (dialog != null) {
			this.dialog.dismiss();
			dialog = null;
		}
	}

	// Results of the port forwarding controller are handled on the main thread
	public final PortForwardingController.PortForwardingCallback discoveryListener = new ForwardingCallback(this);

	/**
	 * Holds the activity strongly. Each callback builds a Handler on the main looper and posts the
	 * result there, so handling happens on the UI thread whatever thread the controller calls
	 * from.
	 */
	public static final class ForwardingCallback implements PortForwardingController.PortForwardingCallback {
		public final PortForwardingActivity activity;

		public ForwardingCallback(PortForwardingActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onAllMappingsFinished(final List<List<MappingResult>> results, final List<ExternalIpResult> availableIps) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new androidx.emoji2.text.ValuesActionRunnable(4, this, results, availableIps));
		}

		@Override
		public final void onMappingsFinished(final List<MappingResult> results, final ExternalIpResult ip) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new androidx.emoji2.text.ValuesActionRunnable(5, this, results, ip));
		}

		@Override
		public final void onQueryResult(final PortForwardingResult result) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new TaskDispatcher(this, 9, result));
		}

		@Override
		public final void onError(final Exception e) {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new TaskDispatcher(this, 8, e));
		}
	}

	@Override
	public final void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// requestCode is read as an ActivityResult ordinal, so it has to lie within the values()
		// range.
		ActivityResult ar = this.activityResults[requestCode];

		// Only an OK result from the enter-IP activity is handled; any other result or request
		// code is ignored.
		if (ar == ActivityResult.ENTER_IP_DIALOG_ACTIVITY && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getExtras() != null) {
				// No work starts for an activity that is already finishing.
				if (!isFinishing()) {
					String ip = data.getExtras().getString(IntentMsg.IP.toString());
					if (ip != null) {
						try {
							// getByName parses a literal address directly and resolves a host
							// name. If it fails, a toast is shown and the method returns with the
							// views unchanged and no task started.
							this.publicAddress = InetAddress.getByName(ip);
						} catch (UnknownHostException e) {
							Toast.makeText(this, getString(R.string.xbox_not_found_by_ip), Toast.LENGTH_SHORT).show();
							return;
						}
						lockScreenOrientation();
						this.publicIpText.setVisibility(View.GONE);
						// Unlike the first run in onCreate, this run shows the status text and
						// hides the error text.
						this.statusText.setVisibility(View.VISIBLE);
						this.errorText.setVisibility(View.GONE);
						this.progressLayout.setVisibility(View.VISIBLE);
						new Thread(new PortForwardingTask(PortForwardingActivity.this, 0)).start();
					}
				}
			}
		}
	}

	/**
	 * Returns true when every result succeeded or carries response code 987, and stops at the
	 * first other result. For example, [success, 987] gives true, while [success, failure with
	 * another code] gives false. An empty list gives true.
	 */
	public static boolean allMappingsOpen(PortForwardingActivity activity, List<MappingResult> results) {
		boolean allMappingsOpen = true;
		for (MappingResult result : results) {
			if (result.isSuccessful() || result.response.code == 987) {
				continue;
			}
			allMappingsOpen = false;
			break;
		}
		return allMappingsOpen;
	}

	/**
	 * Writes ip only when no direct IP is saved yet (null or empty), logging the question text
	 * first; an existing value is never overwritten.
	 */
	public static void saveDirectIpIfMissing(PortForwardingActivity activity, String ip, String question) {
		String currentDirectIp = activity.preferences.getSavedDirectIp();
		if (currentDirectIp == null || currentDirectIp.isEmpty()) {
			Logger.info(question);
			activity.preferences.saveDirectIp(ip);
		}
	}

	/**
	 * Built during construction with code 7 and this activity, and bound to the retry button in
	 * onCreate.
	 */
	public final com.google.android.material.datepicker.ActionClickListener retryClickListener = new com.google.android.material.datepicker.ActionClickListener( 7,this);

	/**
	 * Shows the non-cancelable device-offline dialog unless the activity is finishing; any
	 * exception while building or showing it is swallowed.
	 */
	public static void showInfoDialog(final PortForwardingActivity portForwardingActivity, final boolean retry, boolean autoPower) {
		if (!portForwardingActivity.isFinishing()) {
			try {
				// The previous dialog is closed first, so the dialog field never loses track of a
				// shown dialog.
				portForwardingActivity.dismissDialog();
				TextView dialogTextView = new TextView(portForwardingActivity);
				SpannableString message = new SpannableString(portForwardingActivity.getString(R.string.device_not_online_information));
				Linkify.addLinks(message, Linkify.WEB_URLS);
				dialogTextView.setText(message);
				dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
				portForwardingActivity.lockScreenOrientation();

				final AlertDialog.Builder builder = new AlertDialog.Builder(portForwardingActivity);
				builder.setTitle(portForwardingActivity.getString(R.string.device_not_online_title));
				// With setCancelable(false), only the OK button closes the dialog; its listener
				// receives the retry and autoPower flags.
				builder.setCancelable(false).setPositiveButton(portForwardingActivity.getString(R.string.ok), new PortForwardingDialogListener(portForwardingActivity, retry, autoPower, 0)).setMessage(message);

				final AlertDialog dialog = builder.create();
				// The message view exists only after show(); the next line makes its linkified
				// URLs clickable.
				dialog.show();
				((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
				// Stored only after show() succeeds; if an exception occurs, the field stays null
				// because dismissDialog already cleared it.
				portForwardingActivity.dialog = dialog;
			} catch (Exception e) {
				//ignore
			}
		}
	}

	public final void hideStatusViews() {
		this.statusText.setVisibility(View.GONE);
		this.publicIpText.setVisibility(View.GONE);
		this.errorText.setVisibility(View.GONE);
		this.progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Shows the progress layout together with the public IP text and hides the status and error
	 * texts.
	 */
	public final void showProgress() {
		progressLayout.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		statusText.setVisibility(View.GONE);
		publicIpText.setVisibility(View.VISIBLE);
	}

	/**
	 * Clears the status views, then shows one of three non-cancelable dialogs: isFinish gives the
	 * final error, otherwise linkLocal picks the link-local message over the generic one. Each
	 * dialog passes its own code (6, 7 or 5) to PortForwardingDialogClickListener.
	 */
	public final void showErrorDialog(final boolean isFinish, final boolean linkLocal) {
		this.hideStatusViews();
		if (isFinish) {
			if (!this.isFinishing()) {
				try {
					dismissDialog();
					TextView dialogTextView = new TextView(this);
					// getText keeps any styling spans in the string resource, whereas the other
					// two branches use getString, which returns plain text.
					SpannableString message = new SpannableString(this.getText(R.string.port_forwarding_wizard_error_message_final));
					Linkify.addLinks(message, Linkify.WEB_URLS);
					dialogTextView.setText(message);
					dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
					lockScreenOrientation();

					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(this.getString(R.string.port_forwarding_wizard_error_title_wake));
					builder.setCancelable(false).setPositiveButton(this.getString(R.string.ok), new PortForwardingDialogClickListener(this, 6)).setMessage(message);

					final AlertDialog dialog = builder.create();
					dialog.show();
					((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
					this.dialog = dialog;
				} catch (Exception e) {
					//ignore
				}
			}
		} else {
			if (linkLocal) {
				if (!this.isFinishing()) {
					try {
						dismissDialog();
						TextView dialogTextView = new TextView(this);
						SpannableString message = new SpannableString(this.getString(R.string.port_forwarding_wizard_error_message_ll));
						Linkify.addLinks(message, Linkify.WEB_URLS);
						dialogTextView.setText(message);
						dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
						lockScreenOrientation();

						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(this.getString(R.string.port_forwarding_wizard_error_title_ll));
						builder.setCancelable(false).setPositiveButton(this.getString(R.string.ok), new PortForwardingDialogClickListener(this, 7)).setMessage(message);

						final AlertDialog dialog = builder.create();
						dialog.show();
						((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
						this.dialog = dialog;
					} catch (Exception e) {
						//ignore
					}
				}
			} else {
				if (!this.isFinishing()) {
					try {
						dismissDialog();
						TextView dialogTextView = new TextView(this);
						SpannableString message = new SpannableString(this.getString(R.string.port_forwarding_wizard_error_message));
						Linkify.addLinks(message, Linkify.WEB_URLS);
						dialogTextView.setText(message);
						dialogTextView.setMovementMethod(LinkMovementMethod.getInstance());
						lockScreenOrientation();

						final AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(this.getString(R.string.port_forwarding_wizard_error_title));
						builder.setCancelable(false).setPositiveButton(this.getString(R.string.ok), new PortForwardingDialogClickListener(this, 5)).setMessage(message);

						final AlertDialog dialog = builder.create();
						dialog.show();
						((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
						this.dialog = dialog;
					} catch (Exception e) {
						//ignore
					}
				}
			}
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save important data into the Bundle
		outState.putString("PUBLIC_IP_KEY", this.publicIp);
		// These two keys are the ones onCreate reads back to decide whether to start the task
		// again.
		outState.putBoolean("PUBLIC_IP_EXCEPTION", this.publicIpException);
	}
}
