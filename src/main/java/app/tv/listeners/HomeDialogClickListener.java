/*
 * Button handler for home-screen dialogs, where the creator's action code picks what a click does.
 * Every branch except 6 first cancels the dialog, and every branch requests an unspecified
 * orientation to release any lock. The branches then differ: opening the app's store page,
 * starting background work, recording that a warning was shown, showing the startup dialogs again,
 * opening the login screen, or hiding status views.
 */
package app.tv.listeners;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Toast;

import com.bellarex.xbxplay.XBoxLoginViewActivity;
import com.bellarex.xbxplay.tv.TvHomeActivity;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TvHomeActivity home;

    public HomeDialogClickListener(TvHomeActivity home, int action) {
        this.action = action;
        this.home = home;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        TvHomeActivity home = this.home;
        switch (this.action) {
            case 0:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // The outer try catches any failure from building or launching either intent and
                // shows a short toast instead. Because of that, the flow still reaches
                // startBackgroundWork below.
                try {
                    // An installed store app handles a market: URI, and getPackageName makes the
                    // link point at this app's own listing.
                    Uri uri = Uri.parse("market://details?id=" + home.getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store screen off the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK open it as a separate task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        home.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No store app installed, fall back to the browser
                        home.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + home.getPackageName())));
                    }
                } catch (Exception e) {
                    Toast.makeText(home, home.getString(2131886559), Toast.LENGTH_SHORT).show();
                }
                // Runs after the store attempt whether it succeeded or not. Action 2 reaches the
                // same call without trying the store.
                home.startBackgroundWork();
                return;
            case 2:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                home.startBackgroundWork();
                return;
            case 3:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // The flag is stored before showStartupDialogs is called, so it is already set
                // when that sequence runs.
                home.preferenceManager.setShowedAndroid11Warning();
                home.showStartupDialogs();
                return;
            case 4:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                home.showStartupDialogs();
                return;
            case 5:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 6:
                // Unlike the other branches, this one does not cancel the dialog. It launches the
                // login activity and only then releases the orientation.
                home.startActivity(new Intent(home, XBoxLoginViewActivity.class));
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 7:
                dialog.cancel();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            default:
                // Any code outside 0 to 7 lands here and is the only branch that also hides the
                // status views.
                dialog.cancel();
                home.hideStatusViews();
                home.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
        }
    }
}
