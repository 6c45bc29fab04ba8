/*
 * Dialog click handler that cancels the clicked dialog and then finishes the held activity.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.content.DialogInterface;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final Activity activity;

    public FinishOnClickListener(Activity xBoxLoginViewActivity, int i) {
        this.action = i;
        this.activity = xBoxLoginViewActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches do the same work, so any action value, not only 0, cancels the dialog and
        // finishes the activity.
        switch (this.action) {
            case 0: {
                Activity xBoxLoginViewActivity = this.activity;
                // Calling getClass throws NullPointerException when no activity was given, before
                // the dialog is cancelled.
                xBoxLoginViewActivity.getClass();
                dialogInterface.cancel();
                xBoxLoginViewActivity.finish();
                return;
            }
            default: {
                Activity xBoxLoginViewActivity = this.activity;
                xBoxLoginViewActivity.getClass();
                dialogInterface.cancel();
                xBoxLoginViewActivity.finish();
                return;
            }
        }
    }
}
