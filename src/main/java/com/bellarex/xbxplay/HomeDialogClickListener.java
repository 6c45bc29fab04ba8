/*
 * Handles dialog button clicks on the home activity, with the id naming the dialog and button it
 * serves. Nearly every branch cancels the dialog and releases the orientation lock; id 5 instead
 * opens the login activity without cancelling. Id 0 also opens this app's store page, ids 0 and 1
 * then start the background thread, id 3 records that the Android 11 warning was shown, and the
 * last branch also hides the stream views.
 */
package com.bellarex.xbxplay;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.Toast;

public final class HomeDialogClickListener implements DialogInterface.OnClickListener {

    public final int id;
    public final HomeActivity activity;

    public HomeDialogClickListener(HomeActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(id == 0) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

            //Show playstore to install
            try {
                final StringBuilder sb = new StringBuilder("market://details?id=");
                sb.append(activity.getPackageName());
                final Uri uri = Uri.parse(sb.toString());
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                try {
                    activity.startActivity(intent);
                } catch (final ActivityNotFoundException anfe) {
                    final StringBuilder sb2 = new StringBuilder();
                    sb2.append("http://play.google.com/store/apps/details?id=");
                    sb2.append(activity.getPackageName());
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(sb2.toString())));
                }
            } catch (Exception ex) {
                Toast.makeText(activity, activity.getString(R.string.oauth_could_not_refresh_token), Toast.LENGTH_SHORT).show();
            }

            activity.startBackgroundThread();
        }else if (id == 1) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.startBackgroundThread();
        }else if (id == 2) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else if (id == 3) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Id 3 also records the warning as shown; the cancel listener continues with the startup prompts.
            activity.preferenceManager.setShowedAndroid11Warning();
        }else if (id == 4) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else if (id == 5) {
            // Id 5 starts the login activity without waiting for a result.
            activity.startActivity(new Intent(activity, XBoxLoginViewActivity.class));
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }else if (id == 6) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else if (id == 7) {
            dialog.cancel();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        }else {
            // Any id above 7 ends up here, and this is the only branch that also hides the stream
            // views.
            dialog.cancel();
            activity.hideStreamViews();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
