/*
 * Cancel handler for home-screen dialogs. Every action code releases any orientation lock by
 * requesting an unspecified orientation. Action 0 also calls showStartupDialogs again, so
 * cancelling that dialog leads back into the startup dialog sequence.
 */
package app.tv.listeners;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;

import com.bellarex.xbxplay.tv.TvHomeActivity;

public final class HomeCancelListener implements DialogInterface.OnCancelListener {
    public final int action;
    public final TvHomeActivity home;

    public HomeCancelListener(TvHomeActivity home, int action) {
        this.action = action;
        this.home = home;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.action) {
            case 0:
                this.home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                this.home.showStartupDialogs();
                return;
            default:
                this.home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
