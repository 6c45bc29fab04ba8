/*
 * Reports an ApiError on the home screen. Each branch logs the error's exception and extra
 * information, shows a short toast and hides the status views. It is a Runnable so that
 * HomeResultCallback can post it to the main looper from a result callback.
 */
package app.tv.listeners;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xbxplay.tv.TvHomeActivity;
import app.logging.Logger;

public final class HomeErrorRunnable implements Runnable {
    public final int action;
    public final TvHomeActivity home;
    /**
     * Must be non-null, because both branches call its getters without a check.
     */
    public final ApiError error;

    public HomeErrorRunnable(TvHomeActivity home, ApiError error, int action) {
        this.action = action;
        this.home = home;
        this.error = error;
    }

    @Override
    public final void run() {
        TvHomeActivity home = this.home;
        ApiError error = this.error;
        switch (this.action) {
            // Action 0 ends with showConfirmDialog. The default action instead resets the orientation
            // and keeps the user on the screen.
            case 0:
                Logger.errorFormatted(error.getException(), "[HomeActivity]: {}", error.getAdditionalInformation());
                Toast.makeText(home, home.getString(2131886559), Toast.LENGTH_SHORT).show();
                // Status views are hidden before the confirm dialog is opened on top of the
                // screen.
                home.hideStatusViews();
                home.showConfirmDialog();
                return;
            default:
                Logger.errorFormatted(error.getException(), "[HomeActivity]: {}", error.getAdditionalInformation());
                Toast.makeText(home, home.getString(2131886559), Toast.LENGTH_SHORT).show();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                home.hideStatusViews();
                return;
        }
    }
}
