/*
 * Button handler for registration-screen dialogs, with the action code deciding the next step. The
 * options are to close the dialog, open the login screen for a result, retry the registration, or
 * finish with RESULT_OK, optionally opening the port-forwarding screen. Every branch cancels the
 * dialog first.
 */
package app.tv.listeners;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;
import com.bellarex.xbxplay.tv.TvRegisterActivity;
import com.bellarex.xbxplay.tv.TvXBoxLoginViewActivity;

public final class RegisterClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final TvRegisterActivity registerActivity;

    public RegisterClickListener(TvRegisterActivity registerActivity, int action) {
        this.action = action;
        this.registerActivity = registerActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        TvRegisterActivity activity = this.registerActivity;
        switch (this.action) {
            case 0:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                return;
            case 1:
                dialog.cancel();
                // The request code is the XBOX_LOGIN_ACTIVITY ordinal, which the result handler
                // must match. Orientation is not reset here, unlike the closing branches.
                activity.startActivityForResult(new Intent(activity, TvXBoxLoginViewActivity.class),
                        ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal());
                return;
            case 2:
                dialog.cancel();
                // The orientation request is left unchanged while the retry runs.
                activity.retryRegistration();
                return;
            case 3:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                // RESULT_OK is set before finish, so a caller that started this screen for a
                // result, such as the home screen, receives it.
                activity.setResult(Activity.RESULT_OK);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.finish();
                return;
            case 4:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                // The port-forwarding screen still starts after finish, because finish only marks
                // this activity to close.
                activity.startActivity(new Intent(activity, TvPortForwardingActivity.class));
                return;
            // Unlisted codes finish with RESULT_OK like action 3.
            default:
                dialog.cancel();
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
                return;
        }
    }
}
