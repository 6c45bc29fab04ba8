/*
 * Button handler for port-forwarding dialogs. Every branch cancels the dialog and then requests an
 * unspecified orientation. Codes 0, 2, 3 and 4 leave the activity open, while 1, 5, 6 and every
 * unlisted code also finish it.
 */
package app.tv.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

public final class PortForwardingClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TvPortForwardingActivity activity;

    public PortForwardingClickListener(TvPortForwardingActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        Activity activity = this.activity;
        switch (this.action) {
            case 0:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // Finish comes last, after the dialog is cancelled and the orientation released.
                activity.finish();
                return;
            case 2:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 3:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 4:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 5:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            case 6:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            // Unlisted codes finish the activity here. The cancel and dismiss listeners instead
            // keep it open for such codes.
            default:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
        }
    }
}
