/*
 * Finishes the host activity when a dialog is cancelled, treating the host as a MainActivity for
 * code 0 and as a TvMainActivity for any other code.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

import app.dispatch.ActivityBase;
import com.bellarex.xbxplay.tv.TvMainActivity;

public final class FinishOnCancelListener implements DialogInterface.OnCancelListener {

    public final int code;
    public final ActivityBase host;

    public FinishOnCancelListener(ActivityBase host, int code) {
        this.code = code;
        this.host = host;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // A host whose type does not match the code makes the cast fail when the dialog is
        // cancelled.
        switch (code) {
            case 0:
                ((MainActivity) host).finish();
                break;
            default:
                ((TvMainActivity) host).finish();
                break;
        }
    }
}
