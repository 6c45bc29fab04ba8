/*
 * Dismiss handler for port-forwarding dialogs, called whenever the dialog goes away, including
 * after a cancel. Each action resets the orientation request to unspecified, and action 1 also
 * finishes the activity.
 */
package app.tv.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

public final class PortForwardingDismissListener implements DialogInterface.OnDismissListener {
    public final int action;
    public final TvPortForwardingActivity activity;

    public PortForwardingDismissListener(TvPortForwardingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            // Any code other than 0 and 1 behaves like 0.
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
