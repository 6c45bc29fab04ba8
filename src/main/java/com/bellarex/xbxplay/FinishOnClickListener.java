package com.bellarex.xbxplay;

import android.content.DialogInterface;

/**
 * Every action code does the same thing: cancel the dialog, then finish the login activity.
 */
public final class FinishOnClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final XBoxLoginViewActivity activity;

    public FinishOnClickListener(XBoxLoginViewActivity xBoxLoginViewActivity, int i) {
        this.action = i;
        this.activity = xBoxLoginViewActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.action) {
            case 0: {
                XBoxLoginViewActivity xBoxLoginViewActivity = this.activity;
                xBoxLoginViewActivity.getClass();
                dialogInterface.cancel();
                xBoxLoginViewActivity.finish();
                return;
            }
            default: {
                XBoxLoginViewActivity xBoxLoginViewActivity = this.activity;
                xBoxLoginViewActivity.getClass();
                dialogInterface.cancel();
                xBoxLoginViewActivity.finish();
                return;
            }
        }
    }
}
