/*
 * Port-forwarding check screen for TV. A static list holds four mapping requests: UDP and TCP on
 * ports 9002 and 3074. onCreate starts a PortForwardingRunnable thread unless a public IP or an
 * IP-lookup failure was restored from saved state. It also registers a ForwardingCallback weakly
 * with the process-wide PortForwardingController, and that callback reposts every result onto the
 * main looper. Each dialog is kept in currentDialog so the next dialog or onDestroy can dismiss
 * it, and each dialog locks the orientation. While the buttons layout is visible, back and home
 * are refused with a message.
 */
package com.bellarex.xbxplay.tv;

import android.annotation.SuppressLint;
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

import androidx.emoji2.text.ValuesActionRunnable;

import app.dispatch.ActivityBase;
import app.dispatch.TaskDispatcher;
import app.tasks.PortForwardingController;
import app.tv.listeners.PortForwardingClickListener;
import app.tv.listeners.PortForwardingRunnable;

import com.bellarex.xbxplay.PortForwardingDialogListener;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import app.logging.Logger;
import app.net.PortMappingRequest;
import app.result.ExternalIpResult;
import app.result.MappingResult;
import app.result.PortForwardingResult;
import util.UiUtils;
import app.model.Protocol;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class TvPortForwardingActivity extends ActivityBase {

    /**
     * Shared by every instance of this activity and filled once in the static initializer. Each
     * entry maps an external port to the same internal port, for example 9002 to 9002.
     */
    public static final ArrayList<PortMappingRequest> portRules = new ArrayList<PortMappingRequest>();
    static {
        portRules.add(new PortMappingRequest(
                Protocol.UDP,
                9002,
                9002,
                "XBox Remote Play 9002 UDP"));
        portRules.add(new PortMappingRequest(
                Protocol.TCP,
                9002,
                9002,
                "XBox Remote Play 9002 TCP"));
        portRules.add(new PortMappingRequest(
                Protocol.UDP,
                3074,
                3074,
                "XBox Remote Play 3074 UDP"));
        portRules.add(new PortMappingRequest(
                Protocol.TCP,
                3074,
                3074,
                "XBox Remote Play 3074 TCP"));
    }

    // Misc.
    public WifiManager wifiManager;
    /**
     * Cached ActivityResult.values(), so onActivityResult can turn a request code back into an
     * enum constant by ordinal.
     */
    public ActivityResult[] activityResults;
    /**
     * Set only after the address entered in the IP dialog resolves, just before the background
     * task is started from onActivityResult.
     */
    public InetAddress hostAddress = null;
    public volatile int requestCode = 0;
    /**
     * Empty until a public IP is known. It is saved in onSaveInstanceState, so a recreated
     * activity with a stored value skips the lookup thread. Being volatile, a write from any
     * thread is visible to the others.
     */
    public volatile String publicIp = "";
    /**
     * Also saved and restored; when true, onCreate skips the lookup thread even though publicIp is
     * empty.
     */
    public volatile boolean publicIpException = false;

    // Instance state
    public final Object lock = new Object();
    /**
     * At most one dialog is tracked; every show path calls dismissDialog before replacing it.
     */
    public AlertDialog currentDialog = null;
    public PreferenceManager preferences;

    public PortForwardingController portForwardingManager;

    public RelativeLayout buttonsLayout;
    public TextView statusText;
    public TextView errorText;
    public TextView progressText;

    /**
     * Kept in a final field because the controller holds only a WeakReference to it. Without this
     * strong reference the callback could be garbage-collected while the activity is still alive.
     */
    public final PortForwardingController.PortForwardingCallback portForwardingListener = new ForwardingCallback(this);

    /**
     * Every method only posts a runnable to a new main-looper Handler and passes the arguments
     * along. This means the work on views happens on the main thread, whatever thread the
     * controller calls from.
     */
    public static final class ForwardingCallback implements PortForwardingController.PortForwardingCallback {
        public final TvPortForwardingActivity activity;

        public ForwardingCallback(TvPortForwardingActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onAllMappingsFinished(List results, List portRules) {
            new Handler(Looper.getMainLooper()).post(new ValuesActionRunnable(8, this, results, portRules));
        }

        @Override
        public final void onMappingsFinished(List results, ExternalIpResult ipResult) {
            new Handler(Looper.getMainLooper()).post(new ValuesActionRunnable(9, this, results, ipResult));
        }

        @Override
        public final void onQueryResult(PortForwardingResult result) {
            new Handler(Looper.getMainLooper()).post(new TaskDispatcher(this, 17, result));
        }

        @Override
        public final void onError(Exception e) {
            new Handler(Looper.getMainLooper()).post(new TaskDispatcher(this, 16, e));
        }
    }

    public final com.google.android.material.datepicker.ActionClickListener retryClickListener = new com.google.android.material.datepicker.ActionClickListener(12, this);

    /**
     * Returns false at the first result that is unsuccessful and whose response code is not 987;
     * otherwise it returns true, including for an empty list. Example: [success, failure with 987]
     * gives true; [success, failure with 500] gives false.
     */
    public static boolean allSucceeded(TvPortForwardingActivity activity, List list) {
        for (MappingResult result : (List<MappingResult>) list) {
            // A result with code 987 does not count as a failure
            if (!result.isSuccessful() && result.response.code != 987)
                return false;
        }
        return true;
    }

    /**
     * Replaces any open dialog with a non-cancelable port-check dialog whose OK button passes both
     * flags to a PortForwardingDialogListener. Nothing is shown once the activity is finishing,
     * and any exception thrown while building or showing the dialog is swallowed, leaving no
     * dialog on screen.
     */
    public static void showResultDialog(TvPortForwardingActivity activity, boolean mappingSucceeded, boolean forwardPortsRequested) {
        if (!activity.isFinishing()) {
            try {
                // Dismiss the current dialog
                activity.dismissDialog();

                // Use a spannable to allow us links
                TextView message = new TextView(activity);
                SpannableString s = new SpannableString(activity.getString(R.string.port_check_desc));
                // Linkify turns web URLs in the resource text into clickable spans.
                Linkify.addLinks(s, Linkify.WEB_URLS);
                message.setText(s);
                message.setMovementMethod(LinkMovementMethod.getInstance());

                activity.lockOrientation();

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.port_check_title));
                // Not cancelable, so the only way out is the OK button and its listener.
                builder.setCancelable(false);
                builder.setPositiveButton(activity.getString(R.string.ok),
                        new PortForwardingDialogListener(activity, mappingSucceeded, forwardPortsRequested, 1));
                builder.setMessage(s);
                AlertDialog alert = builder.create();
                alert.show();

                // Make the textview clickable. Must be called after show()
                ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                // Save the dialog
                activity.currentDialog = alert;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void onActivityResult(int result, int resultCode, Intent intent) {
        super.onActivityResult(result, resultCode, intent);

        // The request code is used as an index into the enum values; a code outside 0 to
        // values().length-1 throws ArrayIndexOutOfBoundsException.
        ActivityResult activityResult = activityResults[result];

        switch (activityResult) {
            case ENTER_IP_DIALOG_ACTIVITY:
                // Got the response from the EnterIpDialog
                if (resultCode == RESULT_OK && intent != null && intent.getExtras() != null && !TvPortForwardingActivity.this.isFinishing()) {
                    String ipAddressToCheck = intent.getExtras().getString(IntentMsg.IP.toString());

                    // Try to resolve the user input
                    if (ipAddressToCheck != null) {
                        try {
                            // Accepts a literal address or a host name. An unresolvable value
                            // throws UnknownHostException, which shows only a toast and leaves the
                            // views and hostAddress unchanged.
                            hostAddress = InetAddress.getByName(ipAddressToCheck);

                            // Locked before the thread starts, so a rotation does not recreate the
                            // activity while the task runs.
                            lockOrientation();
                            progressText.setVisibility(View.GONE);
                            statusText.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.GONE);
                            buttonsLayout.setVisibility(View.VISIBLE);

                            // Start the background task
                            new Thread(new PortForwardingRunnable(this, 0)).start();
                        } catch (UnknownHostException e) {
                            Toast.makeText(TvPortForwardingActivity.this, getString(R.string.error_invalid_ip_address), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    // The onCreate method is called when the Activity is created
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setup the window layout
        setContentView(R.layout.activity_apmp_tv);

        activityResults = ActivityResult.values();

        preferences = PreferenceManager.getInstance(getApplicationContext());

        buttonsLayout = findViewById(R.id.manage_buttons);
        statusText = findViewById(R.id.status);
        errorText = findViewById(R.id.error);
        progressText = findViewById(R.id.progress);

        Button retryButton = findViewById(R.id.retry_apmp);
        retryButton.setOnClickListener(retryClickListener);

        // Initialize Managers
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Restore the saved public IP state
        publicIp = savedInstanceState != null ? savedInstanceState.getString("PUBLIC_IP_KEY", "") : "";
        publicIpException = savedInstanceState != null && savedInstanceState.getBoolean("PUBLIC_IP_EXCEPTION", false);
        if (publicIp.isEmpty() && !publicIpException) {
            progressText.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            errorText.setVisibility(View.VISIBLE);
            buttonsLayout.setVisibility(View.VISIBLE);

            lockOrientation();

            // Start the background task
            new Thread(new PortForwardingRunnable(this, 1)).start();
        }

        // Creates the process-wide controller on first use; later instances of this activity reuse
        // it along with its callback list.
        if (PortForwardingController.instance == null)
            PortForwardingController.instance = new PortForwardingController();

        portForwardingManager = PortForwardingController.instance;

        // Register the callback weakly with the shared controller
        try {
            // Added as a WeakReference so the controller does not keep this activity alive. If
            // adding throws, the exception is ignored and this activity receives no callbacks.
            portForwardingManager.callbacks.add(new WeakReference(portForwardingListener));
        } catch (Exception ignored) {
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current instance state
        outState.putString("PUBLIC_IP_KEY", publicIp);
        // Together with publicIp, this decides in onCreate whether the lookup thread starts again.
        outState.putBoolean("PUBLIC_IP_EXCEPTION", publicIpException);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Dismiss the current dialog
        dismissDialog();

        // Unregisters the same listener instance that onCreate wrapped, and is guarded because
        // onCreate may not have reached the controller assignment.
        if (portForwardingManager != null)
            portForwardingManager.removeCallback(portForwardingListener);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // While the buttons layout is visible, home only shows a message. Returning true in
            // both cases stops the superclass from also handling the item.
            if (buttonsLayout.getVisibility() != View.VISIBLE) {
                super.onBackPressed();
            } else {
                int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
                UiUtils.showMessage(this, getString(R.string.screen_lock_back_button), colorPrimary);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onBackPressed() {
        // Same rule as the home button: back works only when the buttons layout is hidden.
        if (buttonsLayout.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
        } else {
            int colorPrimary = ContextCompat.getColor(this, R.color.colorPrimary);
            UiUtils.showMessage(this, getString(R.string.screen_lock_back_button), colorPrimary);
        }
    }

    /**
     * Clearing the field after dismiss makes a second call do nothing and drops the reference to
     * the old dialog.
     */
    public final void dismissDialog() {
        if (currentDialog != null) {
            // Dismiss the dialog
            currentDialog.dismiss();

            // Release the dialog
            currentDialog = null;
        }
    }

    /**
     * Clears every status view, then shows one of three non-cancelable dialogs. If
     * mappingSucceeded is true, it shows the IP-address prompt (listener 7). Otherwise, if
     * forwardPortsRequested is true, it shows the direct-connect failure (listener 5). Otherwise
     * it shows the failure that asks for an IP (listener 6). Each branch skips everything once the
     * activity is finishing, dismisses the old dialog, locks the orientation and stores the new
     * dialog.
     */
    public final void showFailureDialog(boolean mappingSucceeded, boolean forwardPortsRequested) {
        hideResultViews();

        if (mappingSucceeded) {
            if (!TvPortForwardingActivity.this.isFinishing()) {
                // Try to show a dialog
                try {
                    // Dismiss the current dialog
                    dismissDialog();

                    // Use a spannable to allow us links
                    TextView message = new TextView(TvPortForwardingActivity.this);
                    // getText keeps any styling from the string resource, unlike the getString
                    // calls in the other two branches.
                    SpannableString s = new SpannableString(TvPortForwardingActivity.this.getText(R.string.ip_address_prompt_desc));
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                    message.setText(s);
                    message.setMovementMethod(LinkMovementMethod.getInstance());

                    lockOrientation();

                    AlertDialog.Builder builder = new AlertDialog.Builder(TvPortForwardingActivity.this);
                    builder.setTitle(getString(R.string.ip_address_prompt_title));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new PortForwardingClickListener(this, 7));
                    builder.setMessage(s);
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Make the textview clickable. Must be called after show()
                    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                    // Save the dialog
                    currentDialog = alert;
                } catch (Exception ignored) {
                }
            }
        } else if (forwardPortsRequested) {
            if (!TvPortForwardingActivity.this.isFinishing()) {
                // Try to show a dialog
                try {
                    // Dismiss the current dialog
                    dismissDialog();

                    // Use a spannable to allow us links
                    TextView message = new TextView(TvPortForwardingActivity.this);
                    SpannableString s = new SpannableString(getString(R.string.auto_port_forward_failed_direct_connect));
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                    message.setText(s);
                    message.setMovementMethod(LinkMovementMethod.getInstance());

                    lockOrientation();

                    AlertDialog.Builder builder = new AlertDialog.Builder(TvPortForwardingActivity.this);
                    builder.setTitle(getString(R.string.auto_port_forward_failed_direct_connect_title));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new PortForwardingClickListener(this, 5));
                    builder.setMessage(s);
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Make the textview clickable. Must be called after show()
                    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                    // Save the dialog
                    currentDialog = alert;
                } catch (Exception ignored) {
                }
            }
        } else {
            if (!TvPortForwardingActivity.this.isFinishing()) {
                // Try to show a dialog
                try {
                    // Dismiss the current dialog
                    dismissDialog();

                    // Use a spannable to allow us links
                    TextView message = new TextView(TvPortForwardingActivity.this);
                    SpannableString s = new SpannableString(getString(R.string.auto_port_forward_failed_ask_ip));
                    Linkify.addLinks(s, Linkify.WEB_URLS);
                    message.setText(s);
                    message.setMovementMethod(LinkMovementMethod.getInstance());

                    lockOrientation();

                    AlertDialog.Builder builder = new AlertDialog.Builder(TvPortForwardingActivity.this);
                    builder.setTitle(getString(R.string.auto_port_forward_failed_ask_ip_title));
                    builder.setCancelable(false);
                    builder.setPositiveButton(getString(R.string.ok), new PortForwardingClickListener(this, 6));
                    builder.setMessage(s);
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Make the textview clickable. Must be called after show()
                    ((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

                    // Save the dialog
                    currentDialog = alert;
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Hides all four result views; hiding the buttons layout is what lets back and home navigate
     * again.
     */
    public final void hideResultViews() {
        statusText.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
    }

    /**
     * Pins the current orientation: landscape maps to sensor landscape (either landscape side),
     * and anything else maps to sensor portrait.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public final void lockOrientation() {
        Configuration config = getResources().getConfiguration();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Progress state: only the progress text and the buttons layout are shown. The visible buttons
     * layout also blocks back and home.
     */
    public final void showProgressViews() {
        progressText.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.GONE);
        errorText.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Saves ip as the direct IP and logs logText only when no direct IP is stored (null or empty);
     * an existing value is never overwritten.
     */
    public static void saveDirectIpIfMissing(TvPortForwardingActivity activity, String ip, String logText) {
        String ipAddress = activity.preferences.getSavedDirectIp();
        if (ipAddress == null || ipAddress.isEmpty()) {
            Logger.info(logText);

            activity.preferences.saveDirectIp(ip);
        }
    }
}
