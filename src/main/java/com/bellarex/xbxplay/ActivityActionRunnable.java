/*
 * Runs one of many operations on a WebRtcGamepadActivity each time run() is called, picked by the
 * integer action code given at construction. The operations are pointer capture, switching audio
 * routing to communication mode and restoring it, error and hint dialogs, building the on-screen
 * gamepad layout, a loop that forwards gamepad changes to the WebRtcClient, and closing the
 * activity. Cases 3 and 2 share the activity's pointerHidden and streamStopped fields under
 * stateLock, so case 2 undoes only what case 3 changed. Case 5 hands off to case 9 after a
 * fade-out, and case 9 skips its body when closePending is already set.
 */
package com.bellarex.xbxplay;

import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellarex.customgamepad.model.GamepadComponentProfileModel;
import com.bellarex.customgamepad.model.GamepadProfileModel;
import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClient;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.preference.PreferenceManager;

import callbacks.ViewEndAction;
import gamepad.GamepadState;
import app.listeners.DialogDismissListener;
import app.logging.Logger;

import java.util.Objects;

public final class ActivityActionRunnable implements Runnable {

    /**
     * Selects the branch in run(). Codes 6, 8 and 12 to 18 all call finishWithResult, and any code
     * not listed falls to a plain finish().
     */
    public final int action;
    public final WebRtcGamepadActivity activity;

    public ActivityActionRunnable(WebRtcGamepadActivity activity, int action) {

        this.action = action;
        this.activity = activity;

    }

    /**
     * Undoes the routing set by case 3. It resets the mode to MODE_NORMAL and puts speakerphone
     * back to the value saved before case 3 first switched. Any exception is swallowed, so a
     * failure leaves the flag and routing unchanged.
     */
    private void restoreAudioMode() {

        try {
            synchronized (activity.stateLock) {
                // streamStopped holds the speakerphone state that case 3 recorded before its first
                // switch, not a stream flag.
                boolean isSpeakerphoneOn = activity.streamStopped;

                // pointerHidden is set only by case 3 once it has changed routing. It is cleared
                // here only after an AudioManager was found, so a null manager leaves it set and a
                // later call can still restore.
                if (activity.pointerHidden) {
                    AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(isSpeakerphoneOn);
                        activity.pointerHidden = false;
                    }
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void run() {

        switch (action) {

            case 0: {

                // requestPointerCapture exists only from API 26, and television devices skip
                // capture even there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (!activity.isTelevision) {
                        activity.rootLayout.requestPointerCapture();
                    }
                }

                return;
            }

            case 1: {

                activity.stopRequested = false;

                return;
            }

            case 2: {

                // Shares stateLock with case 3, so a restore cannot interleave with a switch in
                // progress.
                restoreAudioMode();

                return;
            }

            case 3: {

                // Routing follows the saved AudioMode. AUTO with headphones and no external output
                // turns speakerphone off, AUTO without headphones turns it on, and AUTO with
                // headphones plus external output changes nothing. HEADPHONE turns it off, SPEAKER
                // turns it on, and any other mode is left alone.
                try {
                    synchronized (activity.stateLock) {
                        if (!activity.isFinishing()) {
                            AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                            PreferenceManager preferenceManager = activity.preferences;

                            if (audioManager != null && preferenceManager != null) {
                                if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.AUTO)) {
                                    if (activity.hasHeadphonesConnected()) {
                                        if (!activity.hasExternalAudioOutput()) {
                                            // The previous speakerphone state is saved only on the
                                            // first switch. A repeated case 3 would otherwise
                                            // record the value it set itself, and case 2 could no
                                            // longer restore the user's setting.
                                            if (!activity.pointerHidden) {
                                                activity.streamStopped = audioManager.isSpeakerphoneOn();
                                            }
                                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                            audioManager.setSpeakerphoneOn(false);
                                            activity.pointerHidden = true;
                                        }
                                    } else {
                                        if (!activity.pointerHidden) {
                                            activity.streamStopped = audioManager.isSpeakerphoneOn();
                                        }
                                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                        audioManager.setSpeakerphoneOn(true);
                                        activity.pointerHidden = true;
                                    }
                                } else if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(),
                                        AudioMode.HEADPHONE)) {
                                    if (!activity.pointerHidden) {
                                        activity.streamStopped = audioManager.isSpeakerphoneOn();
                                    }
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    audioManager.setSpeakerphoneOn(false);
                                    activity.pointerHidden = true;
                                } else if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(),
                                        AudioMode.SPEAKER)) {
                                    if (!activity.pointerHidden) {
                                        activity.streamStopped = audioManager.isSpeakerphoneOn();
                                    }
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    audioManager.setSpeakerphoneOn(true);
                                    activity.pointerHidden = true;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }

                return;
            }

            case 4: {

                if (!activity.isFinishing()) {
                    WebRtcClient client = activity.webRtcClient;
                    if (client != null) {
                        // The connection is paused before the dialog appears, so streaming stops
                        // while the user reads it.
                        client.pauseConnection();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(2131886185));
                    // The dialog cannot be cancelled, so the only way out is the positive button.
                    // DialogClickListener action 1 cancels the dialog and finishes the activity.
                    builder.setMessage(activity.getString(2131886184)).setCancelable(false)
                            .setPositiveButton(activity.getString(2131886401), new DialogClickListener(activity, 1));
                    activity.errorDialog = builder.create();
                    activity.errorDialog.show();
                }

                return;
            }

            case 5: {

                if (!activity.isFinishing()) {
                    // Case 9 is built up front so the same loader runs either when the fade ends
                    // or at once if the animation cannot start.
                    ActivityActionRunnable loadLayoutAction = new ActivityActionRunnable(activity, 9);
                    View view = activity.findViewById(2131296727);
                    if (view != null) {
                        ViewParent parent = view.getParent();
                        try {
                            // The view fades over 500 ms. ViewEndAction gets the view, its parent
                            // and the loader to finish the handoff.
                            view.animate().alpha(0.0F).setDuration(500L)
                                    .withEndAction(new ViewEndAction(activity, view, parent, loadLayoutAction, 5));
                        } catch (Exception e) {
                            // If the animation throws, the view is removed and the layout loaded
                            // right away, so the layout does not depend on the animation.
                            activity.removeComponentView(parent, view);
                            loadLayoutAction.run();
                        }
                    }
                    // The hint appears only while the hint preference is on and no input devices
                    // are listed. The finishing state is checked again because the fallback above
                    // may already have run layout code.
                    if (!activity.isFinishing() && (activity.preferences.applicationInfoModel.getShowGamepadHint()
                            && activity.inputDevices.size() == 0)) {
                        String message;
                        // The message text depends on whether the device reports the USB host
                        // feature.
                        if (activity.getPackageManager().hasSystemFeature("android.hardware.usb.host")) {
                            message = activity.getResources().getString(2131886230);
                            Logger.info("Device supports USB OTG");
                        } else {
                            message = activity.getResources().getString(2131886231);
                            Logger.info("Device does not support USB OTG");
                        }
                        String positiveText = activity.getString(2131886399);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(2131886232));
                        // The positive button (DialogClickListener action 3) turns the hint
                        // preference off and closes the dialog. The negative button only dismisses
                        // it.
                        builder.setMessage(message).setCancelable(false)
                                .setPositiveButton(positiveText, new DialogClickListener(activity, 3))
                                .setNegativeButton(activity.getString(2131886401), new DialogDismissListener(11));
                        activity.infoDialog = builder.create();
                        activity.infoDialog.show();
                    }
                }

                return;
            }

            case 6: {

                activity.finishWithResult();

                return;
            }

            case 7: {

                Logger.error("[WebRtcGamepadActivity]: console was not going in Provisioned state");
                if (!activity.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(2131886599));
                    builder.setMessage(activity.getString(2131886598)).setCancelable(false)
                            .setPositiveButton(activity.getString(2131886401), new DialogClickListener(activity, 2));
                    activity.pendingDialog = builder.create();
                    activity.pendingDialog.show();
                }

                return;
            }

            case 8: {

                activity.finishWithResult();

                return;
            }

            case 9: {

                try {
                    // closePending is set before the profile is read, so an exception part way
                    // through still blocks a second load and no components get added twice.
                    if (!activity.closePending) {
                        activity.closePending = true;
                        String gamepadLayoutValue = activity.preferences.getGamepadLayoutValue();
                        GamepadProfileModel profileModel = activity.gamepadPreferences.loadProfilePreferences(gamepadLayoutValue);
                        // Saved components are used only when the profile does not ask for the
                        // default layout and its list is not null. Otherwise the built-in default
                        // layout is added.
                        if (!profileModel.loadDefaultLayout() && profileModel.getGamepadComponentProfileModelList() != null) {
                            for (GamepadComponentProfileModel componentModel : profileModel.getGamepadComponentProfileModelList()) {
                                // Each component gets its saved width and height, with left and
                                // top margins for position; the right and bottom margins are 0.
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(componentModel.getWidth(),
                                        componentModel.getHeight());
                                params.setMargins(componentModel.getMarginLeft(), componentModel.getMarginTop(), 0, 0);
                                View componentView = activity.createComponent(componentModel.getGamepadComponentType(), params);
                                // A component for which createComponent returns null is skipped,
                                // and the rest are still added.
                                if (componentView == null) {
                                    continue;
                                }
                                componentView.setVisibility(View.VISIBLE);
                                activity.rootLayout.addView(componentView);
                            }
                        } else {
                            activity.addDefaultLayout();
                        }
                        // The mouse pointer is hidden after either layout path.
                        activity.hideMousePointer();
                    }
                } catch (Throwable e) {
                    // Throwable is caught, so even an Error while building views is only logged
                    // and the activity keeps running.
                    Logger.exception("Could not load layout", e);
                }

                return;
            }

            case 10: {

                TextView textView = activity.findViewById(2131296725);
                if (textView != null) {
                    textView.setText(activity.getResources().getString(2131886589));
                }

                return;
            }

            case 11: {
                GamepadState buttonState = activity.reportState;
                try {
                    // A negative value asks Android for a higher thread priority. If that is
                    // refused, the loop still runs at normal priority.
                    Process.setThreadPriority(-9);
                } catch (SecurityException e) {
                }
                GamepadState previousState = new GamepadState();
                try {
                    // Poll interval by refresh rate: HIGH keeps 3 ms, LOW uses 16 ms and every
                    // other value 8 ms.
                    int sleepMillis = 3;
                    GamepadRefreshRate gamepadRefreshRate = activity.preferences.remotePreferenceModel.getGamepadRefreshRate();
                    switch (gamepadRefreshRate) {

                        case LOW:
                            sleepMillis = 16;
                            break;
                        case HIGH:
                            break;
                        default:
                            sleepMillis = 8;
                            break;
                    }
                    // Counts unchanged passes in steps of 8, whatever the sleep interval. Thirteen
                    // quiet passes give 104, which is at least 100, so the counter is reset.
                    int idleMillis = 0;
                    // Polls the current gamepad state and sends every change to the client
                    do {
                        Thread.sleep(sleepMillis);
                        boolean changed;
                        // axesDiffer reports stick movement against the copy, and the copy's stick
                        // values are brought up to date here.
                        if (buttonState.axesDiffer(previousState)) {
                            previousState.leftStickX = buttonState.leftStickX;
                            previousState.leftStickY = buttonState.leftStickY;
                            previousState.rightStickX = buttonState.rightStickX;
                            previousState.rightStickY = buttonState.rightStickY;
                            changed = true;
                        } else {
                            changed = false;
                        }
                        // Triggers are compared one by one. The stored value is updated and the
                        // pass marked changed when either differs.
                        int leftTrigger = buttonState.leftTrigger;
                        if (leftTrigger != previousState.leftTrigger) {
                            previousState.leftTrigger = leftTrigger;
                            changed = true;
                        }
                        int rightTrigger = buttonState.rightTrigger;
                        if (rightTrigger != previousState.rightTrigger) {
                            previousState.rightTrigger = rightTrigger;
                            changed = true;
                        }
                        // Drains outputQueue fully on each pass. Every queued button word that
                        // differs from the last one is offered on its own, so a press and release
                        // queued between two polls are both sent.
                        boolean offered = false;
                        Short buttons;
                        do {
                            buttons = (Short) activity.outputQueue.poll();
                            if (buttons != null && buttons.shortValue() != previousState.buttons) {
                                // bit 0 is not compared
                                for (int bit = 1; bit < 16; bit++) {
                                    int mask = 1 << bit;
                                    // Example: going from 0x0003 to 0x0001 differs in bit 1 and
                                    // marks the pass changed. Going from 0x0001 to 0x0000 differs
                                    // only in bit 0, so the value is still sent but the pass is
                                    // not marked changed.
                                    if (((previousState.buttons & mask) == mask) != ((buttons.shortValue() & mask) == mask)) {
                                        changed = true;
                                        break;
                                    }
                                }
                                previousState.buttons = buttons;
                                activity.webRtcClient.offerGamepadState(new GamepadState(previousState));
                                offered = true;
                            }
                        } while (buttons != null);
                        // Stick or trigger changes are sent once here only if no button update
                        // already went out in this pass, since that state included them.
                        if (changed && !offered) {
                            activity.webRtcClient.offerGamepadState(new GamepadState(previousState));
                        }
                        if (!changed) {
                            idleMillis += 8;
                            // On a quiet pass below 100, continue jumps straight to the loop
                            // condition and skips the reset.
                            if (idleMillis < 100) {
                                continue;
                            }
                        }
                        idleMillis = 0;
                    } while (activity.audioThreadRunning);
                } catch (InterruptedException e) {
                } catch (Exception e) {
                    // Any other exception ends polling for good; only a log entry records it.
                    Logger.exception("Gamepad checker thread crashed", e);
                }
                return;

            }

            case 12: {

                activity.finishWithResult();

                return;
            }

            case 13: {

                activity.finishWithResult();

                return;
            }

            case 14: {

                activity.finishWithResult();

                return;
            }

            case 15: {

                activity.finishWithResult();

                return;
            }

            case 16: {

                activity.finishWithResult();

                return;
            }

            case 17: {

                activity.finishWithResult();

                return;
            }

            case 18: {

                activity.finishWithResult();

                return;
            }

            default: {

                // Unlisted codes close the activity with finish() and skip the result path that
                // finishWithResult uses.
                activity.finish();

                return;
            }
        }

    }

}
