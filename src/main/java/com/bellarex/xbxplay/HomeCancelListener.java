package com.bellarex.xbxplay;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

/**
 * Cancelling always releases the orientation lock. Id 0 also continues with the startup prompts
 * after either button of the Android 11 warning (HomeDialogClickListener ids 3 and 4 cancel it).
 */
public final class HomeCancelListener implements DialogInterface.OnCancelListener {

    public final int id;
    public final HomeActivity activity;

    public HomeCancelListener(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if(id == 0) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.showStartupPrompts();
        }else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
