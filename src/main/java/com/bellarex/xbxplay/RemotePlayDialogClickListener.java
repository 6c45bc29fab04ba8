/*
 * Dialog button handler whose buttonId picks what a click does on the remote play activity: 0
 * closes the streaming session through the activity's static helper, 1 cancels and finishes, 2
 * turns off the gamepad hint and only cancels, and any other id logs, cancels and finishes with a
 * result.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

import app.logging.Logger;

public final class RemotePlayDialogClickListener implements DialogInterface.OnClickListener {
    public final WebRtcRemotePlayActivity activity;
    public final int buttonId;

    public RemotePlayDialogClickListener(WebRtcRemotePlayActivity webRtcRemotePlayActivity, int i) {
        this.buttonId = i;
        this.activity = webRtcRemotePlayActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.buttonId) {
            case 0: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                WebRtcRemotePlayActivity.closeStreamingSession(webRtcRemotePlayActivity, dialogInterface);
                return;
            }
            case 1: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                webRtcRemotePlayActivity.getClass();
                dialogInterface.cancel();
                webRtcRemotePlayActivity.finish();
                return;
            }
            case 2: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                // The hint preference is saved before the dialog closes, and the activity stays
                // open.
                webRtcRemotePlayActivity.preferenceManager.disableShowGamepadHint();
                dialogInterface.cancel();
                return;
            }
            default: {
                WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
                // getClass throws NullPointerException on a null activity before anything is
                // logged.
                webRtcRemotePlayActivity.getClass();
                Logger.logInfo("Terminate session because XBox was not waking up");
                dialogInterface.cancel();
                webRtcRemotePlayActivity.finishWithResult();
                return;
            }
        }
    }
}
