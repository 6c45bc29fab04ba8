/*
 * Runs one deferred action chosen by an integer code, casting a stored receiver and argument to
 * the types that branch expects. A few branches are general helpers: they run a runnable and then
 * release a semaphore, run a runnable under a temporary thread name, forward a typeface, rethrow a
 * strict-mode violation, or post a delayed message. Most branches act on an activity or
 * controller. They check a home-login or registration result and start the next request or dialog,
 * react to peer-connection state changes, load or report a login page, or turn a port-forwarding
 * discovery result into retries, port mapping or an address picker. Phone and TV activities have
 * parallel branches that apply the same logic to differently named members.
 */
package app.dispatch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import com.google.common.base.Supplier;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xbxplay.ActivityActionRunnable;
import com.bellarex.xbxplay.RemotePlayActionRunnable;
import com.bellarex.xbxplay.DialogCancelListener;
import com.bellarex.xbxplay.DialogChoiceListener;
import com.bellarex.xbxplay.PortForwardingDialogClickListener;
import com.bellarex.xbxplay.DialogDismissListener;
import com.bellarex.xbxplay.HomeActivity;
import com.bellarex.xbxplay.HomeResultCallback;
import com.bellarex.xbxplay.HomeResultHandler;
import com.bellarex.xbxplay.PortForwardingActivity;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.RegisterActivity;
import com.bellarex.xbxplay.RegisterDialogListener;
import com.bellarex.xbxplay.WebRtcGamepadActivity;
import com.bellarex.xbxplay.WebRtcRemotePlayActivity;
import com.bellarex.xbxplay.XBoxLoginViewActivity;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;
import com.bellarex.xbxplay.tv.TvRegisterActivity;
import com.bellarex.xbxplay.tv.TvXBoxLoginViewActivity;

import app.soap.response.ErrorResponse;
import app.logging.Logger;
import converter.DualSenseMappingConverter;
import app.result.PortForwardingResult;
import app.tasks.ErrorCallback;
import app.tasks.PortForwardingController;
import app.tasks.ResponseCallback;
import app.tasks.Transport;
import app.tv.listeners.PortForwardingCancelListener;
import app.tv.listeners.PortForwardingClickListener;
import app.tv.listeners.PortForwardingDismissListener;
import app.tv.listeners.RegisterClickListener;
import app.upnp.SsdpDiscovery;
import app.util2.NetworkUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.webrtc.PeerConnection;

/**
 * Runs one of several deferred actions, selected by {@code action}, on a receiver with one argument.
 */
public final class TaskDispatcher implements Runnable {
    /**
     * Selects the branch in run(). Codes 0, 1 and 3 to 19 each have their own case; 2 and any
     * other value fall to the default branch, which shows a TV login error.
     */
    public final int action;
    /**
     * The object the chosen branch acts on, such as a semaphore, callback, activity or controller.
     * run() casts it to the type that branch expects, so pairing the wrong type with a code fails
     * with ClassCastException only when run() executes.
     */
    public final Object receiver;
    /**
     * The second value for the branch, cast per case just like the receiver: a runnable, typeface,
     * exception, network result, login result or connection state.
     */
    public final Object argument;

    /**
     * Stores the three values without checking them; nothing is validated until run() casts them.
     */
    public TaskDispatcher(Object receiver, int action, Object argument) {
        this.action = action;
        this.receiver = receiver;
        this.argument = argument;
    }

    /**
     * Renames the thread and reports whether that worked, so case 5 restores the old name only
     * after a rename that really happened. A SecurityException from setName is swallowed and
     * becomes false.
     */
    private static boolean trySetName(String name, Thread thread) {
        try {
            thread.setName(name);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Every case ends in return or throw, so no branch falls through into the next. One call to
     * run() has exactly the effect selected by action.
     */
    @Override
    public final void run() {
        // Each case reads the receiver and argument under its own local names and types; the casts
        // are the only link between a code and its data.
        switch (this.action) {
            // Runs the wrapped runnable and releases one semaphore permit in finally. A thread
            // blocked on acquire therefore wakes even when the runnable throws, and the exception
            // still propagates after the release.
            case 0:
                Semaphore releasableLock = (Semaphore) this.receiver;
                Runnable runnable = (Runnable) this.argument;
                try {
                    runnable.run();
                    return;
                } finally {
                    releasableLock.release();
                }
            // Passes the typeface to the font callback's success method, with no null check on
            // either value.
            case 1:
                ((ResourcesCompat.FontCallback) this.receiver).onFontRetrieved((Typeface) this.argument);
                return;
            // Logs the violation together with the fragment name, then rethrows it. The thread
            // that runs this dispatcher therefore ends with that exception.
            case 3:
                String fragmentName = (String) this.receiver;
                RuntimeException violation = (RuntimeException) this.argument;
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in " + fragmentName, violation);
                throw violation;
            // Builds a handler on the main looper. On API 28 and later, createAsync makes the
            // handler's messages asynchronous, so synchronization barriers on that looper do not
            // hold them back.
            case 4:
                Context context = (Context) this.argument;
                Handler handler = Build.VERSION.SDK_INT >= 28 ? Handler.createAsync(Looper.getMainLooper()) : new Handler(Looper.getMainLooper());
                // The delay is 5000 plus nextInt(1000), since Math.max(1000, 1) is 1000. A draw of
                // 437 gives 5437 ms, and the full range is 5000 to 5999 ms.
                handler.postDelayed(() -> { }, new Random().nextInt(Math.max(1000, 1)) + 5000);
                return;
            // Runs the runnable under a thread name taken from the supplier, then puts the
            // previous name back in finally, even if the runnable throws. If the rename was
            // refused, the restore is skipped because the name never changed.
            case 5:
                Supplier<String> supplier = (Supplier) this.receiver;
                Runnable runnable2 = (Runnable) this.argument;
                // The original name is read before renaming so that the finally block has
                // something to restore.
                Thread currentThread = Thread.currentThread();
                String name = currentThread.getName();
                boolean renamed = trySetName(supplier.get(), currentThread);
                try {
                    runnable2.run();
                    return;
                } finally {
                    if (renamed) {
                        trySetName(name, currentThread);
                    }
                }
            // Runs one SSDP discovery while holding the controller's lock. Two discoveries started
            // through this branch on the same controller cannot overlap; the second waits for the
            // first to post its callback.
            case 6:
                PortForwardingController portForwardingController = (PortForwardingController) this.receiver;
                WifiManager wifiManager = (WifiManager) this.argument;
                synchronized (portForwardingController.lock) {
                    // A Wi-Fi multicast lock lets the device receive multicast packets, which SSDP
                    // replies use. If the manager is null, or creating or acquiring the lock
                    // throws, discovery still runs and the lock stays null.
                    WifiManager.MulticastLock multicastLock = null;
                    if (wifiManager != null) {
                        try {
                            multicastLock = wifiManager.createMulticastLock("NatUtilMulticastLock");
                            multicastLock.acquire();
                        } catch (Exception ignored) {
                        }
                    }
                    try {
                        PortForwardingResult discoveryResult = SsdpDiscovery.getInstance().discover();
                        // The lock is released as soon as discovery returns, before the callback
                        // is posted. The catch branch repeats the release, so the lock is not left
                        // held after an exception either.
                        if (multicastLock != null) {
                            try {
                                multicastLock.release();
                            } catch (Exception ignored) {
                            }
                        }
                        // Only the success path returns the controller state to IDLE before
                        // posting the discovered result with code 0.
                        portForwardingController.state = PortForwardingController.PortForwardingState.IDLE;
                        portForwardingController.postCallback(new ResponseCallback(0, discoveryResult));
                    } catch (Exception e) {
                        if (multicastLock != null) {
                            try {
                                multicastLock.release();
                            } catch (Exception ignored) {
                            }
                        }
                        // Exceptions from discovery are posted to the controller as an
                        // ErrorCallback with code 0 instead of propagating, so whoever calls run()
                        // never sees them.
                        portForwardingController.postCallback(new ErrorCallback(e, 0));
                    }
                }
                return;
            // Checks a home-login result before using it. An empty token or region list, or an
            // empty base URI in the picked region, leads to an error log, a short toast (duration
            // 0 is Toast.LENGTH_SHORT), hidden stream views and the error dialog instead of a
            // request.
            case 7:
                HomeActivity homeActivity = (HomeActivity) this.receiver;
                XBoxXHomeLoginResult xBoxXHomeLoginResult = (XBoxXHomeLoginResult) this.argument;
                String gsToken = xBoxXHomeLoginResult.getGsToken();
                List<XBoxXHomeLoginResult.Region> regions = xBoxXHomeLoginResult.getOfferingSettings().getRegions();
                // Both a non-empty token and at least one region are required; either one empty
                // stops here before any region is picked.
                if (gsToken.isEmpty() || regions.isEmpty()) {
                    Logger.error("[HomeActivity]: xBoxXHomeLoginResult unexpected response");
                    Toast.makeText(homeActivity, homeActivity.getString(R.string.message_client_error), 0).show();
                    homeActivity.hideStreamViews();
                    homeActivity.showErrorDialog();
                    return;
                }
                // pickRegion chooses one entry from the non-empty list, and that entry's base URI
                // becomes the address for the next request.
                String baseUri = DualSenseMappingConverter.pickRegion(regions).getBaseUri();
                if (baseUri.isEmpty()) {
                    Logger.error("[HomeActivity]: Base uri in region was empty!");
                    Toast.makeText(homeActivity, homeActivity.getString(R.string.message_client_error), 0).show();
                    homeActivity.hideStreamViews();
                    homeActivity.showErrorDialog();
                    return;
                }
                // Requests the server home with the token and base URI. The success callback is
                // built with the same token and URI so that the next step can reuse them; the
                // phone branch passes 0 where the TV branch passes 1.
                homeActivity.xboxHomeClient.fetchServerHomeAsync(gsToken, baseUri, new HomeResultCallback(homeActivity, gsToken, baseUri, 0), new HomeResultHandler(homeActivity, 3));
                return;
            // Shows an unknown-error dialog after a port-forwarding exception. No dialog appears
            // if the activity is already finishing, and any exception thrown while building or
            // showing it is swallowed.
            case 8:
                PortForwardingActivity.ForwardingCallback portForwardingCallback = (PortForwardingActivity.ForwardingCallback) this.receiver;
                Exception exception = (Exception) this.argument;
                Logger.errorWithArgs(new Object[]{exception}, "onUnknownErrorOccurred {}");
                ArrayList portMappings = PortForwardingActivity.portMappings;
                PortForwardingActivity portForwardingActivity = portForwardingCallback.activity;
                portForwardingActivity.hideStatusViews();
                // Status views are hidden before the finishing check, so they are cleared even
                // when no dialog follows.
                if (portForwardingActivity.isFinishing()) {
                    return;
                }
                try {
                    // Any earlier dialog is closed first, so the activity's dialog field refers to
                    // at most one open dialog.
                    portForwardingActivity.dismissDialog();
                    TextView textView = new TextView(portForwardingActivity);
                    SpannableString spannableString = new SpannableString(portForwardingActivity.getString(R.string.message_unknown_error));
                    // Mask 1 is Linkify.WEB_URLS, which turns web addresses in the message text
                    // into clickable URL spans.
                    Linkify.addLinks(spannableString, 1);
                    textView.setText(spannableString);
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    portForwardingActivity.lockScreenOrientation();
                    AlertDialog.Builder builder = new AlertDialog.Builder(portForwardingActivity);
                    builder.setTitle(portForwardingActivity.getString(R.string.title_unknown_error));
                    builder.setCancelable(false).setPositiveButton(portForwardingActivity.getString(R.string.button_ok), new PortForwardingDialogClickListener(portForwardingActivity, 4)).setMessage(spannableString);
                    AlertDialog alertDialogCreate = builder.create();
                    // The dialog's message view is created during show(), so findViewById can only
                    // find it afterwards. Setting LinkMovementMethod on that view is what makes
                    // the linkified spans respond to taps.
                    alertDialogCreate.show();
                    ((TextView) alertDialogCreate.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    // The dialog is stored on the activity so that a later dismissDialog call can
                    // close it.
                    portForwardingActivity.dialog = alertDialogCreate;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            // Decides what follows a port-forwarding result. An error ends in a dialog or an
            // unlocked orientation. An empty transport list triggers a limited number of
            // rediscoveries. One transport is mapped directly, and several are either mapped
            // together or offered as a choice, depending on how many distinct addresses they have.
            case 9:
                PortForwardingActivity.ForwardingCallback portForwardingCallback2 = (PortForwardingActivity.ForwardingCallback) this.receiver;
                PortForwardingResult forwardingResult = (PortForwardingResult) this.argument;
                if (!forwardingResult.isSuccess()) {
                    // Any failure resets the retry counter, so the next attempt starts with the
                    // full number of rediscoveries.
                    portForwardingCallback2.activity.retryCount = 0;
                    portForwardingCallback2.activity.hideStatusViews();
                    ErrorResponse errorResponse = (ErrorResponse) forwardingResult.error;
                    // A parsed error response fills the dialog message with its code, description
                    // and detail; that dialog can be cancelled and has its own cancel and dismiss
                    // listeners. A failure without an error response shows nothing and only
                    // releases the orientation; -1 is SCREEN_ORIENTATION_UNSPECIFIED.
                    if (errorResponse != null) {
                        PortForwardingActivity errorActivity = portForwardingCallback2.activity;
                        if (errorActivity.isFinishing()) {
                            return;
                        }
                        try {
                            errorActivity.dismissDialog();
                            errorActivity.lockScreenOrientation();
                            AlertDialog.Builder errorBuilder = new AlertDialog.Builder(errorActivity);
                            errorBuilder.setTitle(errorActivity.getString(R.string.title_port_forwarding_error));
                            errorBuilder.setCancelable(true).setPositiveButton(errorActivity.getString(R.string.button_ok), new PortForwardingDialogClickListener(errorActivity, 1)).setMessage(errorActivity.getString(R.string.message_port_forwarding_error, errorResponse.errorCode, errorResponse.errorDescription, errorResponse.errorDetail)).setOnCancelListener(new DialogCancelListener(errorActivity, 1)).setOnDismissListener(new DialogDismissListener(errorActivity, 1));
                            AlertDialog errorDialog = errorBuilder.create();
                            errorDialog.show();
                            errorActivity.dialog = errorDialog;
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    } else {
                        portForwardingCallback2.activity.setRequestedOrientation(-1);
                        return;
                    }
                }
                PortForwardingActivity portForwardingActivity2 = portForwardingCallback2.activity;
                // Mapping needs the stored public address. When it is null, the flow stops after
                // resetting the counter, hiding status views and unlocking orientation, and only a
                // warning is logged.
                InetAddress inetAddress = portForwardingActivity2.publicAddress;
                if (inetAddress == null) {
                    portForwardingActivity2.retryCount = 0;
                    portForwardingCallback2.activity.hideStatusViews();
                    portForwardingCallback2.activity.setRequestedOrientation(-1);
                    Logger.warn("Could not initiate port forwarding as the PlayStation IP is unknown");
                    return;
                }
                // On success the result value holds the discovered transports as a list.
                List<Transport> list = (List) forwardingResult.value;
                // While retryCount is below 3, an empty list restarts discovery. Trace: empty
                // results that arrive with counts 0, 1 and 2 each raise the count and rediscover;
                // the fourth empty result sees 3, resets the count to 0 and shows the
                // no-transports dialog.
                if (list.isEmpty()) {
                    if (portForwardingCallback2.activity.retryCount >= 3) {
                        portForwardingCallback2.activity.retryCount = 0;
                        portForwardingCallback2.activity.hideStatusViews();
                        portForwardingCallback2.activity.setRequestedOrientation(-1);
                        PortForwardingActivity portForwardingActivity3 = portForwardingCallback2.activity;
                        if (portForwardingActivity3.isFinishing()) {
                            return;
                        }
                        try {
                            portForwardingActivity3.dismissDialog();
                            TextView textView2 = new TextView(portForwardingActivity3);
                            // getText keeps any styling from the string resource, whereas the
                            // other dialogs here use getString, which drops it.
                            SpannableString spannableString2 = new SpannableString(portForwardingActivity3.getText(R.string.message_no_transports_found));
                            Linkify.addLinks(spannableString2, 1);
                            textView2.setText(spannableString2);
                            textView2.setMovementMethod(LinkMovementMethod.getInstance());
                            portForwardingActivity3.lockScreenOrientation();
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(portForwardingActivity3);
                            builder2.setTitle(portForwardingActivity3.getString(R.string.title_no_transports_found));
                            builder2.setCancelable(true).setPositiveButton(portForwardingActivity3.getString(R.string.button_ok), new PortForwardingDialogClickListener(portForwardingActivity3, 3)).setOnCancelListener(new DialogCancelListener(portForwardingActivity3, 2)).setOnDismissListener(new DialogDismissListener(portForwardingActivity3, 2)).setMessage(spannableString2);
                            AlertDialog alertDialogCreate2 = builder2.create();
                            alertDialogCreate2.show();
                            ((TextView) alertDialogCreate2.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            portForwardingActivity3.dialog = alertDialogCreate2;
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    int retries = portForwardingCallback2.activity.retryCount;
                    portForwardingCallback2.activity.retryCount = retries + 1;
                    PortForwardingActivity portForwardingActivity4 = portForwardingCallback2.activity;
                    // Rediscovery reuses the activity's Wi-Fi manager for the multicast lock. The
                    // raised count stays on the activity, so the next empty result is measured
                    // against the same limit.
                    portForwardingActivity4.discovery.startDiscovery(portForwardingActivity4.wifiManager);
                    return;
                }
                // Any non-empty list clears the counter, even if earlier attempts came back empty.
                portForwardingCallback2.activity.retryCount = 0;
                // With exactly one transport there is nothing to choose, so its ports are mapped
                // to the public address right away.
                if (list.size() == 1) {
                    portForwardingCallback2.activity.showProgress();
                    portForwardingCallback2.activity.discovery.mapPorts(list.get(0), PortForwardingActivity.portMappings, inetAddress);
                    return;
                }
                // Transports are collected into a HashSet by address, which drops duplicates:
                // three transports behind two distinct addresses give a set of size 2.
                HashSet<InetSocketAddress> hashSet = new HashSet<>();
                for (Transport transport : list) {
                    hashSet.add(transport.address);
                }
                // More than one distinct address means the user has to pick one. When every
                // transport shares a single address, all of them are mapped at once.
                if (hashSet.size() > 1) {
                    portForwardingCallback2.activity.hideStatusViews();
                    PortForwardingActivity hostActivity = portForwardingCallback2.activity;
                    if (hostActivity.isFinishing()) {
                        return;
                    }
                    try {
                        hostActivity.dismissDialog();
                        hostActivity.lockScreenOrientation();
                        AlertDialog.Builder hostBuilder = new AlertDialog.Builder(hostActivity);
                        hostBuilder.setTitle(hostActivity.getString(R.string.title_select_address));
                        // The adapter lists the distinct addresses in HashSet iteration order,
                        // which follows no defined sequence.
                        ArrayAdapter<InetSocketAddress> adapter = new ArrayAdapter<>(hostActivity, android.R.layout.select_dialog_singlechoice);
                        for (InetSocketAddress candidate : hashSet) {
                            adapter.add(candidate);
                        }
                        // Cancelling by back press or outside touch is disabled, so the user
                        // leaves the picker either by choosing an address or through the cancel
                        // button.
                        hostBuilder.setNegativeButton(hostActivity.getResources().getString(R.string.button_cancel), new PortForwardingDialogClickListener(hostActivity, 2)).setCancelable(false);
                        // The choice listener receives the adapter, the full transport list and
                        // the target address, so the chosen address can be matched back to its
                        // transports.
                        hostBuilder.setAdapter(adapter, new DialogChoiceListener(hostActivity, adapter, list, inetAddress, 1));
                        AlertDialog hostDialog = hostBuilder.create();
                        hostDialog.show();
                        hostActivity.dialog = hostDialog;
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    portForwardingCallback2.activity.showProgress();
                    portForwardingCallback2.activity.discovery.mapPortsOnAll(list, PortForwardingActivity.portMappings, inetAddress);
                    return;
                }
            // Handles the server-home result after registration. An empty console list logs and
            // finishes with RESULT_OK (-1). A console of the type matched below triggers a warning
            // dialog that cannot be cancelled. Otherwise a success toast is followed either by a
            // question about going home or by an immediate finish.
            case 10:
                RegisterActivity registerActivity = (RegisterActivity) this.receiver;
                XBoxServerHomeResult xBoxServerHomeResult = (XBoxServerHomeResult) this.argument;
                List<XBoxServerHomeResult.Result> results = xBoxServerHomeResult.getResults();
                if (results.isEmpty()) {
                    Logger.info("[RegisterActivity]: No XBox consoles found!");
                    registerActivity.setResult(-1);
                    registerActivity.setRequestedOrientation(-1);
                    registerActivity.finish();
                    return;
                }
                // anyMatch stops at the first console whose type equals the literal. Because
                // equals is called on the literal, a null console type gives false instead of
                // throwing.
                if (results.stream().anyMatch(result -> "XboxOneS".equals(result.getConsoleType()))) {
                    if (registerActivity.isFinishing()) {
                        return;
                    }
                    // Status views are hidden only once the warning is about to be shown; the
                    // dialog's OK listener decides what happens next.
                    try {
                        registerActivity.hideStatusViews();
                        AlertDialog.Builder builder3 = new AlertDialog.Builder(registerActivity);
                        builder3.setTitle(R.string.title_warning);
                        builder3.setCancelable(false).setPositiveButton(registerActivity.getString(R.string.button_ok), new RegisterDialogListener(registerActivity, 5)).setMessage(R.string.message_register_xbox_one_s);
                        builder3.create().show();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                if (registerActivity.isFinishing()) {
                    return;
                }
                // Exceptions anywhere in the success path, including toast and dialog creation,
                // are swallowed and leave the activity as it is.
                try {
                    Toast.makeText(registerActivity, registerActivity.getString(R.string.message_successfully_registered), 0).show();
                    registerActivity.hideStatusViews();
                    // The user is asked about the next step only on a Wi-Fi or Ethernet
                    // connection. On any other network the activity unlocks orientation, sets
                    // RESULT_OK and finishes.
                    if (NetworkUtils.isOnWifiOrEthernet(registerActivity)) {
                        if (registerActivity.isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder4 = new AlertDialog.Builder(registerActivity);
                        builder4.setTitle(registerActivity.getString(R.string.to_home_dialog_title));
                        // The positive and negative buttons get distinct listener codes (3 and 4),
                        // and cancelling is disabled, so a button press is the only way out of the
                        // question.
                        builder4.setMessage(registerActivity.getString(R.string.to_home_dialog_message)).setCancelable(false).setPositiveButton(registerActivity.getString(R.string.to_home_dialog_positive), new RegisterDialogListener(registerActivity, 3)).setNegativeButton(registerActivity.getString(R.string.to_home_dialog_negative), new RegisterDialogListener(registerActivity, 4)).setCancelable(false);
                        builder4.create().show();
                        return;
                    }
                    registerActivity.setRequestedOrientation(-1);
                    registerActivity.setResult(-1);
                    registerActivity.finish();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            // Maps peer-connection states to activity actions. Because Objects.equals is called
            // with the constant first, a null state matches none of the branches and nothing
            // happens; states not listed here are ignored as well.
            case 11:
                WebRtcGamepadActivity webRtcGamepadActivity = (WebRtcGamepadActivity) this.receiver;
                PeerConnection.PeerConnectionState peerConnectionState = (PeerConnection.PeerConnectionState) this.argument;
                if (Objects.equals(PeerConnection.PeerConnectionState.FAILED, peerConnectionState)) {
                    // FAILED ends through finishWithResult, while CLOSED finishes without setting
                    // any result.
                    webRtcGamepadActivity.finishWithResult();
                    return;
                }
                if (Objects.equals(PeerConnection.PeerConnectionState.CLOSED, peerConnectionState)) {
                    webRtcGamepadActivity.finish();
                    return;
                }
                // DISCONNECTED finishes with RESULT_OK and an intent extra holding 99 under the
                // string form of the result-code enum constant, unless the activity is already
                // finishing.
                if (Objects.equals(PeerConnection.PeerConnectionState.DISCONNECTED, peerConnectionState)) {
                    if (webRtcGamepadActivity.isFinishing()) {
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString(), 99);
                    webRtcGamepadActivity.setResult(-1, intent);
                    webRtcGamepadActivity.finish();
                    return;
                }
                // CONNECTING only changes the text of the fps view, and only if the current layout
                // contains one.
                if (Objects.equals(PeerConnection.PeerConnectionState.CONNECTING, peerConnectionState)) {
                    TextView textView3 = (TextView) webRtcGamepadActivity.findViewById(R.id.fps);
                    if (textView3 != null) {
                        textView3.setText(webRtcGamepadActivity.getResources().getString(R.string.connecting));
                        return;
                    }
                    return;
                }
                // On CONNECTED, any previous checker thread is stopped by clearing the shared
                // running flag and interrupting it; a SecurityException from interrupt is ignored.
                // The flag is then set true for a new daemon thread, which does not keep the
                // process alive on its own.
                if (Objects.equals(PeerConnection.PeerConnectionState.CONNECTED, peerConnectionState)) {
                    Thread thread = webRtcGamepadActivity.audioThread;
                    if (thread != null) {
                        webRtcGamepadActivity.audioThreadRunning = false;
                        try {
                            thread.interrupt();
                        } catch (SecurityException ignored) {
                        }
                    }
                    webRtcGamepadActivity.audioThreadRunning = true;
                    webRtcGamepadActivity.audioThread = new Thread(new ActivityActionRunnable(webRtcGamepadActivity, 11));
                    webRtcGamepadActivity.audioThread.setDaemon(true);
                    webRtcGamepadActivity.audioThread.setName("GamepadCheckerThread");
                    webRtcGamepadActivity.audioThread.start();
                    // Once connected, the activity registers itself with the client as rumble
                    // listener, then posts action 5 of its runnable to the main looper.
                    webRtcGamepadActivity.webRtcClient.setRumbleListener(webRtcGamepadActivity);
                    new Handler(Looper.getMainLooper()).post(new ActivityActionRunnable(webRtcGamepadActivity, 5));
                    return;
                }
                return;
            // Same state handling as the gamepad branch, but the checker thread is kept in
            // streamThread. On CONNECTED this branch sets the connected flag instead of posting a
            // follow-up action to the main looper.
            case 12:
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = (WebRtcRemotePlayActivity) this.receiver;
                PeerConnection.PeerConnectionState peerConnectionState2 = (PeerConnection.PeerConnectionState) this.argument;
                if (Objects.equals(PeerConnection.PeerConnectionState.FAILED, peerConnectionState2)) {
                    webRtcRemotePlayActivity.finishWithResult();
                    return;
                }
                if (Objects.equals(PeerConnection.PeerConnectionState.CLOSED, peerConnectionState2)) {
                    webRtcRemotePlayActivity.finish();
                    return;
                }
                if (Objects.equals(PeerConnection.PeerConnectionState.DISCONNECTED, peerConnectionState2)) {
                    if (webRtcRemotePlayActivity.isFinishing()) {
                        return;
                    }
                    Intent intent2 = new Intent();
                    intent2.putExtra(IntentMsg.REMOTE_ACTIVITY_RESULT_CODE.toString(), 99);
                    webRtcRemotePlayActivity.setResult(-1, intent2);
                    webRtcRemotePlayActivity.finish();
                    return;
                }
                if (Objects.equals(PeerConnection.PeerConnectionState.CONNECTING, peerConnectionState2)) {
                    TextView textView4 = (TextView) webRtcRemotePlayActivity.findViewById(R.id.fps);
                    if (textView4 != null) {
                        textView4.setText(webRtcRemotePlayActivity.getResources().getString(R.string.connecting));
                        return;
                    }
                    return;
                }
                if (Objects.equals(PeerConnection.PeerConnectionState.CONNECTED, peerConnectionState2)) {
                    Thread thread2 = webRtcRemotePlayActivity.streamThread;
                    if (thread2 != null) {
                        webRtcRemotePlayActivity.audioThreadRunning = false;
                        try {
                            thread2.interrupt();
                        } catch (SecurityException ignored) {
                        }
                    }
                    webRtcRemotePlayActivity.audioThreadRunning = true;
                    webRtcRemotePlayActivity.streamThread = new Thread(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 11));
                    webRtcRemotePlayActivity.streamThread.setDaemon(true);
                    webRtcRemotePlayActivity.streamThread.setName("GamepadCheckerThread");
                    webRtcRemotePlayActivity.streamThread.start();
                    webRtcRemotePlayActivity.webRtcClient.setRumbleListener(webRtcRemotePlayActivity);
                    webRtcRemotePlayActivity.connected = true;
                    return;
                }
                return;
            // A login result that arrives after the activity began finishing is ignored. Otherwise
            // the progress dialog is closed, the result is kept on the activity and its OAuth URL
            // is loaded in the web view.
            case 13:
                XBoxLoginViewActivity xBoxLoginViewActivity = (XBoxLoginViewActivity) this.receiver;
                XBoxLoginResult xBoxLoginResult = (XBoxLoginResult) this.argument;
                if (xBoxLoginViewActivity.isFinishing()) {
                    return;
                }
                xBoxLoginViewActivity.progressDialog.hide();
                xBoxLoginViewActivity.progressDialog.dismiss();
                xBoxLoginViewActivity.loginResult = xBoxLoginResult;
                xBoxLoginViewActivity.webView.loadUrl(xBoxLoginResult.getOauthUrl());
                return;
            // Shows the OAuth error through the activity unless the activity is finishing; no
            // other state changes.
            case 14:
                XBoxLoginViewActivity xBoxLoginViewActivity2 = (XBoxLoginViewActivity) this.receiver;
                OAuthError oAuthError = (OAuthError) this.argument;
                if (xBoxLoginViewActivity2.isFinishing()) {
                    return;
                }
                xBoxLoginViewActivity2.showLoginError(oAuthError);
                return;
            // TV counterpart of case 7, with the same checks. On failure it hides status views and
            // opens the confirm dialog; on success the callback is built with 1 where the phone
            // branch passes 0.
            case 15:
                TvHomeActivity tvHomeActivity = (TvHomeActivity) this.receiver;
                XBoxXHomeLoginResult xBoxXHomeLoginResult2 = (XBoxXHomeLoginResult) this.argument;
                String tvGsToken = xBoxXHomeLoginResult2.getGsToken();
                List<XBoxXHomeLoginResult.Region> regions2 = xBoxXHomeLoginResult2.getOfferingSettings().getRegions();
                if (tvGsToken.isEmpty() || regions2.isEmpty()) {
                    Logger.error("[HomeActivity]: xBoxXHomeLoginResult unexpected response");
                    Toast.makeText(tvHomeActivity, tvHomeActivity.getString(R.string.message_client_error), 0).show();
                    tvHomeActivity.hideStatusViews();
                    tvHomeActivity.showConfirmDialog();
                    return;
                }
                String baseUri2 = DualSenseMappingConverter.pickRegion(regions2).getBaseUri();
                if (baseUri2.isEmpty()) {
                    Logger.error("[HomeActivity]: Base uri in region was empty!");
                    Toast.makeText(tvHomeActivity, tvHomeActivity.getString(R.string.message_client_error), 0).show();
                    tvHomeActivity.hideStatusViews();
                    tvHomeActivity.showConfirmDialog();
                    return;
                }
                // The error handler here is the TV listener package's HomeResultCallback, a
                // different class from the imported HomeResultCallback used for success.
                tvHomeActivity.xboxServiceManager.fetchServerHomeAsync(tvGsToken, baseUri2, new HomeResultCallback(tvHomeActivity, tvGsToken, baseUri2, 1), new app.tv.listeners.HomeResultCallback(tvHomeActivity, 3));
                return;
            // TV counterpart of case 8: the same unknown-error dialog, built with TV listeners,
            // locked through lockOrientation and stored in currentDialog.
            case 16:
                TvPortForwardingActivity.ForwardingCallback portForwardingCallback3 = (TvPortForwardingActivity.ForwardingCallback) this.receiver;
                Exception exception2 = (Exception) this.argument;
                Logger.errorWithArgs(new Object[]{exception2}, "onUnknownErrorOccurred {}");
                ArrayList portRules = TvPortForwardingActivity.portRules;
                TvPortForwardingActivity tvPortForwardingActivity = portForwardingCallback3.activity;
                tvPortForwardingActivity.hideResultViews();
                if (tvPortForwardingActivity.isFinishing()) {
                    return;
                }
                try {
                    tvPortForwardingActivity.dismissDialog();
                    TextView textView5 = new TextView(tvPortForwardingActivity);
                    SpannableString spannableString3 = new SpannableString(tvPortForwardingActivity.getString(R.string.message_unknown_error));
                    Linkify.addLinks(spannableString3, 1);
                    textView5.setText(spannableString3);
                    textView5.setMovementMethod(LinkMovementMethod.getInstance());
                    tvPortForwardingActivity.lockOrientation();
                    AlertDialog.Builder builder5 = new AlertDialog.Builder(tvPortForwardingActivity);
                    builder5.setTitle(tvPortForwardingActivity.getString(R.string.title_unknown_error));
                    builder5.setCancelable(false).setPositiveButton(tvPortForwardingActivity.getString(R.string.button_ok), new PortForwardingClickListener(tvPortForwardingActivity, 2)).setMessage(spannableString3);
                    AlertDialog alertDialogCreate3 = builder5.create();
                    alertDialogCreate3.show();
                    ((TextView) alertDialogCreate3.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                    tvPortForwardingActivity.currentDialog = alertDialogCreate3;
                    return;
                } catch (Exception ignored) {
                    return;
                }
            // TV counterpart of case 9. Here requestCode acts as the retry counter. It is reset on
            // failure, on a missing host address and on any non-empty result, and it is raised on
            // each empty result until it reaches 3.
            case 17:
                TvPortForwardingActivity.ForwardingCallback portForwardingCallback4 = (TvPortForwardingActivity.ForwardingCallback) this.receiver;
                PortForwardingResult tvForwardingResult = (PortForwardingResult) this.argument;
                if (!tvForwardingResult.isSuccess()) {
                    portForwardingCallback4.activity.requestCode = 0;
                    portForwardingCallback4.activity.hideResultViews();
                    ErrorResponse errorResponse2 = (ErrorResponse) tvForwardingResult.error;
                    if (errorResponse2 != null) {
                        TvPortForwardingActivity tvErrorActivity = portForwardingCallback4.activity;
                        if (tvErrorActivity.isFinishing()) {
                            return;
                        }
                        try {
                            tvErrorActivity.dismissDialog();
                            tvErrorActivity.lockOrientation();
                            AlertDialog.Builder tvErrorBuilder = new AlertDialog.Builder(tvErrorActivity);
                            tvErrorBuilder.setTitle(tvErrorActivity.getString(R.string.title_port_forwarding_error));
                            tvErrorBuilder.setCancelable(true).setPositiveButton(tvErrorActivity.getString(R.string.button_ok), new PortForwardingClickListener(tvErrorActivity, 4)).setMessage(tvErrorActivity.getString(R.string.message_port_forwarding_error, errorResponse2.errorCode, errorResponse2.errorDescription, errorResponse2.errorDetail)).setOnCancelListener(new PortForwardingCancelListener(tvErrorActivity, 2)).setOnDismissListener(new PortForwardingDismissListener(tvErrorActivity, 2));
                            AlertDialog tvErrorDialog = tvErrorBuilder.create();
                            tvErrorDialog.show();
                            tvErrorActivity.currentDialog = tvErrorDialog;
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    } else {
                        portForwardingCallback4.activity.setRequestedOrientation(-1);
                        return;
                    }
                }
                TvPortForwardingActivity tvPortForwardingActivity2 = portForwardingCallback4.activity;
                // hostAddress is the target for every mapping below. When it is null the flow
                // stops, just as in the phone branch.
                InetAddress inetAddress2 = tvPortForwardingActivity2.hostAddress;
                if (inetAddress2 == null) {
                    tvPortForwardingActivity2.requestCode = 0;
                    portForwardingCallback4.activity.hideResultViews();
                    portForwardingCallback4.activity.setRequestedOrientation(-1);
                    Logger.warn("Could not initiate port forwarding as the PlayStation IP is unknown");
                    return;
                }
                List<Transport> list2 = (List) tvForwardingResult.value;
                if (list2.isEmpty()) {
                    // Same limit as the phone branch: after the first empty result come three
                    // rediscoveries, and the next empty result shows the no-transports dialog with
                    // the counter back at 0.
                    if (portForwardingCallback4.activity.requestCode >= 3) {
                        portForwardingCallback4.activity.requestCode = 0;
                        portForwardingCallback4.activity.hideResultViews();
                        portForwardingCallback4.activity.setRequestedOrientation(-1);
                        TvPortForwardingActivity tvPortForwardingActivity3 = portForwardingCallback4.activity;
                        if (tvPortForwardingActivity3.isFinishing()) {
                            return;
                        }
                        try {
                            tvPortForwardingActivity3.dismissDialog();
                            TextView textView6 = new TextView(tvPortForwardingActivity3);
                            SpannableString spannableString4 = new SpannableString(tvPortForwardingActivity3.getText(R.string.message_no_transports_found));
                            Linkify.addLinks(spannableString4, 1);
                            textView6.setText(spannableString4);
                            textView6.setMovementMethod(LinkMovementMethod.getInstance());
                            tvPortForwardingActivity3.lockOrientation();
                            AlertDialog.Builder builder6 = new AlertDialog.Builder(tvPortForwardingActivity3);
                            builder6.setTitle(tvPortForwardingActivity3.getString(R.string.title_no_transports_found));
                            builder6.setCancelable(true).setPositiveButton(tvPortForwardingActivity3.getString(R.string.button_ok), new PortForwardingClickListener(tvPortForwardingActivity3, 1)).setOnCancelListener(new PortForwardingCancelListener(tvPortForwardingActivity3, 1)).setOnDismissListener(new PortForwardingDismissListener(tvPortForwardingActivity3, 1)).setMessage(spannableString4);
                            AlertDialog alertDialogCreate4 = builder6.create();
                            alertDialogCreate4.show();
                            ((TextView) alertDialogCreate4.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
                            tvPortForwardingActivity3.currentDialog = alertDialogCreate4;
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    }
                    int tvRetries = portForwardingCallback4.activity.requestCode;
                    portForwardingCallback4.activity.requestCode = tvRetries + 1;
                    TvPortForwardingActivity tvPortForwardingActivity4 = portForwardingCallback4.activity;
                    // Discovery restarts through the activity's forwarding manager with its Wi-Fi
                    // manager, and the raised requestCode is kept for the next result.
                    tvPortForwardingActivity4.portForwardingManager.startDiscovery(tvPortForwardingActivity4.wifiManager);
                    return;
                }
                portForwardingCallback4.activity.requestCode = 0;
                // A single transport is mapped directly using the static TV port rules and the
                // host address.
                if (list2.size() == 1) {
                    portForwardingCallback4.activity.showProgressViews();
                    portForwardingCallback4.activity.portForwardingManager.mapPorts(list2.get(0), TvPortForwardingActivity.portRules, inetAddress2);
                    return;
                }
                // The number of distinct addresses decides between the picker and mapping on all
                // transports. The picker's choice listener is built with 3 here and with 1 in the
                // phone branch.
                HashSet<InetSocketAddress> hashSet2 = new HashSet<>();
                for (Transport transport2 : list2) {
                    hashSet2.add(transport2.address);
                }
                if (hashSet2.size() > 1) {
                    portForwardingCallback4.activity.hideResultViews();
                    TvPortForwardingActivity tvHostActivity = portForwardingCallback4.activity;
                    if (tvHostActivity.isFinishing()) {
                        return;
                    }
                    try {
                        tvHostActivity.dismissDialog();
                        tvHostActivity.lockOrientation();
                        AlertDialog.Builder tvHostBuilder = new AlertDialog.Builder(tvHostActivity);
                        tvHostBuilder.setTitle(tvHostActivity.getString(R.string.title_select_address));
                        ArrayAdapter<InetSocketAddress> adapter2 = new ArrayAdapter<>(tvHostActivity, android.R.layout.select_dialog_singlechoice);
                        for (InetSocketAddress candidate2 : hashSet2) {
                            adapter2.add(candidate2);
                        }
                        // The picker cannot be cancelled by back press or outside touch; only the
                        // cancel button or a choice closes it.
                        tvHostBuilder.setNegativeButton(tvHostActivity.getResources().getString(R.string.button_cancel), new PortForwardingClickListener(tvHostActivity, 3)).setCancelable(false);
                        tvHostBuilder.setAdapter(adapter2, new DialogChoiceListener(tvHostActivity, adapter2, list2, inetAddress2, 3));
                        AlertDialog tvHostDialog = tvHostBuilder.create();
                        tvHostDialog.show();
                        tvHostActivity.currentDialog = tvHostDialog;
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                } else {
                    portForwardingCallback4.activity.showProgressViews();
                    portForwardingCallback4.activity.portForwardingManager.mapPortsOnAll(list2, TvPortForwardingActivity.portRules, inetAddress2);
                    return;
                }
            // TV counterpart of case 10. When no consoles are found, this branch unlocks
            // orientation and finishes without setting RESULT_OK, unlike the phone branch.
            case 18:
                TvRegisterActivity tvRegisterActivity = (TvRegisterActivity) this.receiver;
                XBoxServerHomeResult xBoxServerHomeResult2 = (XBoxServerHomeResult) this.argument;
                List<XBoxServerHomeResult.Result> results2 = xBoxServerHomeResult2.getResults();
                if (results2.isEmpty()) {
                    Logger.info("[RegisterActivity]: No XBox consoles found!");
                    tvRegisterActivity.setRequestedOrientation(-1);
                    tvRegisterActivity.finish();
                    return;
                }
                if (results2.stream().anyMatch(result -> "XboxOneS".equals(result.getConsoleType()))) {
                    if (tvRegisterActivity.isFinishing()) {
                        return;
                    }
                    try {
                        // hideStatus plays the part that hideStatusViews plays in the phone
                        // branch, clearing status views before the warning dialog appears.
                        tvRegisterActivity.hideStatus();
                        AlertDialog.Builder builder7 = new AlertDialog.Builder(tvRegisterActivity);
                        builder7.setTitle(R.string.title_warning);
                        builder7.setCancelable(false).setPositiveButton(tvRegisterActivity.getString(R.string.button_ok), new RegisterClickListener(tvRegisterActivity, 3)).setMessage(R.string.message_register_xbox_one_s);
                        builder7.create().show();
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
                if (tvRegisterActivity.isFinishing()) {
                    return;
                }
                try {
                    Toast.makeText(tvRegisterActivity, tvRegisterActivity.getString(R.string.message_successfully_registered), 0).show();
                    tvRegisterActivity.hideStatus();
                    // As on the phone, the go-home question appears only on Wi-Fi or Ethernet,
                    // with listener codes 4 and 5 for its two buttons. Otherwise the activity
                    // finishes with RESULT_OK.
                    if (NetworkUtils.isOnWifiOrEthernet(tvRegisterActivity)) {
                        if (tvRegisterActivity.isFinishing()) {
                            return;
                        }
                        AlertDialog.Builder builder8 = new AlertDialog.Builder(tvRegisterActivity);
                        builder8.setTitle(tvRegisterActivity.getString(R.string.to_home_dialog_title));
                        builder8.setMessage(tvRegisterActivity.getString(R.string.to_home_dialog_message)).setCancelable(false).setPositiveButton(tvRegisterActivity.getString(R.string.to_home_dialog_positive), new RegisterClickListener(tvRegisterActivity, 4)).setNegativeButton(tvRegisterActivity.getString(R.string.to_home_dialog_negative), new RegisterClickListener(tvRegisterActivity, 5)).setCancelable(false);
                        builder8.create().show();
                        return;
                    }
                    tvRegisterActivity.setRequestedOrientation(-1);
                    tvRegisterActivity.setResult(-1);
                    tvRegisterActivity.finish();
                    return;
                } catch (Exception ignored) {
                    return;
                }
            // TV counterpart of case 13: if the activity is not finishing, it closes the progress
            // dialog, stores the result and loads the OAuth URL.
            case 19:
                TvXBoxLoginViewActivity tvXBoxLoginViewActivity = (TvXBoxLoginViewActivity) this.receiver;
                XBoxLoginResult xBoxLoginResult2 = (XBoxLoginResult) this.argument;
                if (tvXBoxLoginViewActivity.isFinishing()) {
                    return;
                }
                tvXBoxLoginViewActivity.progressDialog.hide();
                tvXBoxLoginViewActivity.progressDialog.dismiss();
                tvXBoxLoginViewActivity.loginResult = xBoxLoginResult2;
                tvXBoxLoginViewActivity.webView.loadUrl(xBoxLoginResult2.getOauthUrl());
                return;
            // Reached for 2 and for every code above 19, as well as for 20. The receiver is
            // treated as the TV login activity, and the OAuth error is shown unless that activity
            // is finishing.
            default:
                TvXBoxLoginViewActivity tvXBoxLoginViewActivity2 = (TvXBoxLoginViewActivity) this.receiver;
                OAuthError oAuthError2 = (OAuthError) this.argument;
                if (tvXBoxLoginViewActivity2.isFinishing()) {
                    return;
                }
                tvXBoxLoginViewActivity2.showLoginError(oAuthError2);
                return;
        }
    }
}
