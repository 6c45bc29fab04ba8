/*
 * Cancel handler for port-forwarding dialogs. Each action code releases the orientation lock by
 * requesting an unspecified orientation. Action 1 also finishes the activity, so cancelling that
 * dialog closes the screen.
 */
package app.tv.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

public final class PortForwardingCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final TvPortForwardingActivity activity;

    public PortForwardingCancelListener(TvPortForwardingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            // Codes other than 1, including unlisted ones, leave the activity open.
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
