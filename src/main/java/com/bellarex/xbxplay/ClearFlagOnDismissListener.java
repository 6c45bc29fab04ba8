/*
 * Resets a flag on the host activity when a dialog is dismissed: code 0 clears pending on a
 * MainActivity, and any other code clears finishing on a TvMainActivity.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

import app.dispatch.ActivityBase;
import com.bellarex.xbxplay.tv.TvMainActivity;

public final class ClearFlagOnDismissListener implements DialogInterface.OnDismissListener {

    public final int code;
    public final ActivityBase host;

    public ClearFlagOnDismissListener(ActivityBase host, int code) {
        this.code = code;
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // The host must be of the type the code expects, or the cast throws ClassCastException
        // inside onDismiss.
        switch (code) {
            case 0:
                ((MainActivity) host).pending = false;
                break;
            default:
                ((TvMainActivity) host).finishing = false;
                break;
        }
    }
}
