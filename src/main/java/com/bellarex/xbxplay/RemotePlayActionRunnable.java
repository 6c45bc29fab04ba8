/*
 * One Runnable type whose action code selects a job on WebRtcRemotePlayActivity; most codes do
 * short UI or state work, while code 11 runs a blocking gamepad polling loop. Codes 0 and 3 form a
 * pair on the activity's stateLock: 0 switches audio into communication mode and saves the prior
 * speakerphone state in stopping, 3 restores it, and sessionPaused marks that the switch is in
 * effect. Other codes show connection dialogs, hide overlays, reset flags or end the activity;
 * codes 7, 9, 12 to 14 and 16 to 19 call finishWithResult and any unknown code calls finish.
 */
package com.bellarex.xbxplay;

import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Build;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.bellarex.xboxremoteplay.gamestreaming.webrtc.WebRtcClient;
import com.bellarex.xbxplay.enumeration.AudioMode;
import com.bellarex.xbxplay.enumeration.GamepadRefreshRate;
import com.bellarex.xbxplay.preference.PreferenceManager;

import gamepad.GamepadState;
import app.logging.Logger;

import java.util.Objects;

public final class RemotePlayActionRunnable implements Runnable {
    public final int action;
    public final WebRtcRemotePlayActivity activity;

    public RemotePlayActionRunnable(WebRtcRemotePlayActivity webRtcRemotePlayActivity, int i) {
        this.action = i;
        this.activity = webRtcRemotePlayActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                performActivityAction();
                return;
            case 1: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                // requestPointerCapture exists from API 26; on older versions this case only
                // null-checks the activity through getClass.
                if (Build.VERSION.SDK_INT >= 26) {
                    // On ChromeOS the request is skipped.
                    if (!webRtcRemotePlayActivity.chromeOsDevice) {
                        webRtcRemotePlayActivity.rootLayout.requestPointerCapture();
                    }
                    return;
                }
                webRtcRemotePlayActivity.getClass();
                return;
            }
            case 2:
                this.activity.pendingDisconnect = false;
                return;
            case 3: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                webRtcRemotePlayActivity.getClass();
                // Restores the audio mode and the speakerphone state saved before the call mode was set
                try {
                    synchronized (webRtcRemotePlayActivity.stateLock) {
                        // stopping holds the speakerphone state that action 0 saved before it
                        // first entered communication mode.
                        boolean stopping = webRtcRemotePlayActivity.stopping;
                        // Only undoes a switch made by action 0; when audioManager is null,
                        // sessionPaused stays true so a later call can retry.
                        if (webRtcRemotePlayActivity.sessionPaused) {
                            AudioManager audioManager = (AudioManager) webRtcRemotePlayActivity.getSystemService("audio");
                            if (audioManager != null) {
                                // Mode 0 is AudioManager.MODE_NORMAL; clearing sessionPaused lets
                                // the next action 0 save a fresh speakerphone state.
                                audioManager.setMode(0);
                                audioManager.setSpeakerphoneOn(stopping);
                                webRtcRemotePlayActivity.sessionPaused = false;
                            }
                        }
                    }
                } catch (Exception e) {
                }
                return;
            }
            case 4: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                if (webRtcRemotePlayActivity.isFinishing()) {
                    return;
                }
                WebRtcClient webRtcClient = webRtcRemotePlayActivity.webRtcClient;
                // The client may be null here; the dialog is shown either way.
                if (webRtcClient != null) {
                    webRtcClient.pauseConnection();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(webRtcRemotePlayActivity);
                builder.setTitle(webRtcRemotePlayActivity.getString(R.string.connectionLostTitle));
                // The dialog is not cancelable, so its OK button, listener code 1, which cancels
                // it and finishes the activity, is the only way out.
                builder.setMessage(webRtcRemotePlayActivity.getString(R.string.connectionLost)).setCancelable(false).setPositiveButton(webRtcRemotePlayActivity.getString(R.string.Ok), new RemotePlayDialogClickListener(webRtcRemotePlayActivity, 1));
                // Kept in pauseDialog so the activity holds a reference to the open dialog.
                webRtcRemotePlayActivity.pauseDialog = builder.create();
                webRtcRemotePlayActivity.pauseDialog.show();
                return;
            }
            case 5: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                View overlayView = webRtcRemotePlayActivity.overlayLayout;
                // Visibility 8 is View.GONE, removing both the overlay and the gamepad panel from
                // the layout.
                overlayView.setVisibility(8);
                webRtcRemotePlayActivity.gamepadButtonPanel.setVisibility(8);
                return;
            }
            case 6:
                this.activity.exitRequested = false;
                return;
            case 7: {
                this.activity.finishWithResult();
                return;
            }
            case 8: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                if (webRtcRemotePlayActivity.isFinishing()) {
                    return;
                }
                // TV devices keep their layout; other devices switch to landscape before the
                // splash fades and the hint dialog appears.
                if (!webRtcRemotePlayActivity.isTvDevice) {
                    webRtcRemotePlayActivity.applyLandscapeLayout();
                }
                webRtcRemotePlayActivity.fadeOutSplash();
                webRtcRemotePlayActivity.showGamepadHintDialog();
                return;
            }
            case 9: {
                this.activity.finishWithResult();
                return;
            }
            case 10: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                webRtcRemotePlayActivity.getClass();
                Logger.logWarning("[WebRtcRemotePlayActivity]: console was not going in Provisioned state");
                // The warning is logged even when the activity is finishing; only the dialog is
                // skipped.
                if (webRtcRemotePlayActivity.isFinishing()) {
                    return;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(webRtcRemotePlayActivity);
                builder.setTitle(webRtcRemotePlayActivity.getString(R.string.CouldnotConnect));
                // Code 3 reaches the default branch of RemotePlayDialogClickListener, which logs and calls
                // finishWithResult.
                builder.setMessage(webRtcRemotePlayActivity.getString(R.string.Consolewasnotwakingup)).setCancelable(false).setPositiveButton(webRtcRemotePlayActivity.getString(R.string.Ok), new RemotePlayDialogClickListener(webRtcRemotePlayActivity, 3));
                // Stored in secondaryDialog, separate from the pauseDialog used by action 4.
                webRtcRemotePlayActivity.secondaryDialog = builder.create();
                webRtcRemotePlayActivity.secondaryDialog.show();
                return;
            }
            case 11: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                // Live gamepad state read on each pass, while lastState holds what was last
                // offered, so every comparison is against sent values.
                GamepadState gamepadState = webRtcRemotePlayActivity.inputReport;
                try {
                    // A negative value raises the thread priority; if the platform refuses, the
                    // loop still runs at its current priority.
                    Process.setThreadPriority(-9);
                } catch (SecurityException e) {
                }
                GamepadState lastState = new GamepadState();
                // Polls the gamepad state and offers every change to the WebRTC client
                try {
                    GamepadRefreshRate gamepadRefreshRate = webRtcRemotePlayActivity.preferenceManager.remotePreferenceModel.getGamepadRefreshRate();
                    // Sleep per pass: LOW gives 16 ms, HIGH keeps 3 ms and every other rate gives
                    // 8 ms.
                    int sleepMillis = 3;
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
                    int idleMillis = 0;
                    do {
                        Thread.sleep(sleepMillis);
                        // Stick axes are copied together whenever axesDiffer reports any
                        // difference.
                        boolean changed = gamepadState.axesDiffer(lastState);
                        if (changed) {
                            lastState.leftStickX = gamepadState.leftStickX;
                            lastState.leftStickY = gamepadState.leftStickY;
                            lastState.rightStickX = gamepadState.rightStickX;
                            lastState.rightStickY = gamepadState.rightStickY;
                        }
                        // Each trigger is compared on its own and copied into lastState when it
                        // moved, marking the pass as changed.
                        int leftTrigger = gamepadState.leftTrigger;
                        int lastLeftTrigger = lastState.leftTrigger;
                        if (leftTrigger != lastLeftTrigger) {
                            lastState.leftTrigger = leftTrigger;
                            changed = true;
                        }
                        int rightTrigger = gamepadState.rightTrigger;
                        int lastRightTrigger = lastState.rightTrigger;
                        if (rightTrigger != lastRightTrigger) {
                            lastState.rightTrigger = rightTrigger;
                            changed = true;
                        }
                        boolean offered = false;
                        Short buttonState;
                        // Drains every queued button state in this pass; poll returns null once
                        // the queue is empty, and a value equal to the last buttons is dropped
                        // without an offer.
                        do {
                            buttonState = (Short) webRtcRemotePlayActivity.reportQueue.poll();
                            if (buttonState != null && buttonState.shortValue() != lastState.buttons) {
                                // Bits 1 to 15 are scanned for a flipped button to set changed;
                                // bit 0 is not checked, but the new value is still stored and
                                // offered below.
                                int bit = 1;
                                while (true) {
                                    if (bit >= 16) {
                                        break;
                                    } else if (((lastState.buttons & (1 << bit)) == (1 << bit)) != ((buttonState.shortValue() & (1 << bit)) == (1 << bit))) {
                                        changed = true;
                                        break;
                                    } else {
                                        bit++;
                                    }
                                }
                                lastState.buttons = buttonState.shortValue();
                                // Each differing queued state is offered at once as a copy, so a
                                // quick press and release are sent separately: with last buttons
                                // 0b10 and a queue of 0b110 then 0b10, two states are offered.
                                webRtcRemotePlayActivity.webRtcClient.offerGamepadState(new GamepadState(lastState));
                                offered = true;
                            }
                        } while (buttonState != null);
                        // Axis or trigger changes alone get one offer per pass; if a button offer
                        // already went out this pass, it carried the current axes and triggers
                        // too.
                        if (changed && !offered) {
                            webRtcRemotePlayActivity.webRtcClient.offerGamepadState(new GamepadState(lastState));
                        }
                        // An unchanged pass adds 8 to idleMillis; continue in a do-while jumps to
                        // the loop condition, and the counter resets after a change or on reaching
                        // 100.
                        if (!changed) {
                            idleMillis += 8;
                            if (idleMillis < 100) {
                                continue;
                            }
                        }
                        idleMillis = 0;
                    } while (webRtcRemotePlayActivity.audioThreadRunning);
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    Logger.logError("Gamepad checker thread crashed", e);
                    return;
                }
            }
            case 12: {
                this.activity.finishWithResult();
                return;
            }
            case 13: {
                this.activity.finishWithResult();
                return;
            }
            case 14: {
                this.activity.finishWithResult();
                return;
            }
            case 15: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                TextView textView = (TextView) webRtcRemotePlayActivity.findViewById(R.id.chooseText);
                // The view may be absent from the current layout, in which case nothing changes.
                if (textView != null) {
                    textView.setText(webRtcRemotePlayActivity.getResources().getString(R.string.SelectMessage));
                    return;
                }
                return;
            }
            case 16: {
                this.activity.finishWithResult();
                return;
            }
            case 17: {
                this.activity.finishWithResult();
                return;
            }
            case 18: {
                this.activity.finishWithResult();
                return;
            }
            case 19: {
                this.activity.finishWithResult();
                return;
            }
            default:
                // Unknown codes end the activity with finish instead of finishWithResult.
                this.activity.finish();
                return;
        }
    }

    /**
     * Runs under stateLock like action 3 and does nothing once the activity is finishing or when
     * the audio service or preference manager is null.
     */
    private final void performActivityAction() {
        WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
        webRtcRemotePlayActivity.getClass();
        // Routes the call audio to the speaker or the headset depending on the audio mode preference
        try {
            synchronized (webRtcRemotePlayActivity.stateLock) {
                if (!webRtcRemotePlayActivity.isFinishing()) {
                    AudioManager audioManager = (AudioManager) webRtcRemotePlayActivity.getSystemService("audio");
                    PreferenceManager preferenceManager = webRtcRemotePlayActivity.preferenceManager;
                    if (audioManager != null && preferenceManager != null) {
                        // In AUTO mode a headset with no external audio device turns the speaker
                        // off, a headset with one leaves audio unchanged, and no headset turns the
                        // speaker on; mode 3 is AudioManager.MODE_IN_COMMUNICATION.
                        if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.AUTO)) {
                            if (webRtcRemotePlayActivity.hasHeadsetConnected()) {
                                if (!webRtcRemotePlayActivity.hasExternalAudioDevice()) {
                                    // The prior speakerphone state is saved only on the first
                                    // switch, so repeated calls keep the value that action 3
                                    // restores.
                                    if (!webRtcRemotePlayActivity.sessionPaused) {
                                        webRtcRemotePlayActivity.stopping = audioManager.isSpeakerphoneOn();
                                    }
                                    audioManager.setMode(3);
                                    audioManager.setSpeakerphoneOn(false);
                                    webRtcRemotePlayActivity.sessionPaused = true;
                                }
                            } else {
                                if (!webRtcRemotePlayActivity.sessionPaused) {
                                    webRtcRemotePlayActivity.stopping = audioManager.isSpeakerphoneOn();
                                }
                                audioManager.setMode(3);
                                audioManager.setSpeakerphoneOn(true);
                                webRtcRemotePlayActivity.sessionPaused = true;
                            }
                        } else if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.HEADPHONE)) {
                            if (!webRtcRemotePlayActivity.sessionPaused) {
                                webRtcRemotePlayActivity.stopping = audioManager.isSpeakerphoneOn();
                            }
                            audioManager.setMode(3);
                            audioManager.setSpeakerphoneOn(false);
                            webRtcRemotePlayActivity.sessionPaused = true;
                        } else if (Objects.equals(preferenceManager.remotePreferenceModel.getAudioMode(), AudioMode.SPEAKER)) {
                            if (!webRtcRemotePlayActivity.sessionPaused) {
                                webRtcRemotePlayActivity.stopping = audioManager.isSpeakerphoneOn();
                            }
                            audioManager.setMode(3);
                            audioManager.setSpeakerphoneOn(true);
                            webRtcRemotePlayActivity.sessionPaused = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
