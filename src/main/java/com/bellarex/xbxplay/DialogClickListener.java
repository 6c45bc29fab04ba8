/*
 * Handles dialog button clicks for WebRtcGamepadActivity, picked by the action code given at
 * construction. Action 0 hands the dialog to closeStreamSession, 1 cancels and finishes, 2 logs,
 * cancels and finishes with a result, and any other code turns the gamepad hint preference off and
 * only closes the dialog.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

import app.logging.Logger;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int action;
    public final WebRtcGamepadActivity activity;

    public DialogClickListener(WebRtcGamepadActivity activity, final int action) {

        this.action = action;
        this.activity = activity;

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (action) {
            case 0: {

                // The dialog itself is passed on, so closeStreamSession decides how to close it.
                WebRtcGamepadActivity.closeStreamSession(activity, dialog);

                return;
            }
            case 1: {

                dialog.cancel();
                activity.finish();

                return;
            }
            case 2: {

                Logger.info("Terminate session because XBox was not waking up");
                dialog.cancel();
                activity.finishWithResult();

                return;
            }
            default: {

                // The preference is turned off before cancelling, so the hint stays off even
                // though the activity keeps running.
                activity.preferences.disableShowGamepadHint();
                dialog.cancel();

                return;
            }
        }

    }
}
