/*
 * Stores a chosen gamepad layout value when a dialog button is clicked, cancelling the dialog
 * first. Id 0 saves it as the gamepad layout and id 2 as the remote gamepad layout in preferences;
 * id 1 and any other id only keep it in the activity's pendingLayout field.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

public final class EnhancedCustomizeClickListener implements DialogInterface.OnClickListener {

    public final int id;
    public final EnhancedCustomizeActivity activity;
    public final String value;

    public EnhancedCustomizeClickListener(EnhancedCustomizeActivity activity, String value, int id) {
        this.id = id;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(id == 0) {
            dialog.cancel();
            activity.preferences.saveGamepadLayoutValue(value);
        }else if (id == 1) {
            dialog.cancel();
            activity.pendingLayout = value;
        }else if (id == 2) {
            dialog.cancel();
            activity.preferences.saveRemoteGamepadLayoutValue(value);
        }else {
            dialog.cancel();
            activity.pendingLayout = value;
        }
    }
}
