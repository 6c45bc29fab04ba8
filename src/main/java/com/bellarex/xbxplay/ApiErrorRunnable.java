/*
 * Reports a failed API call on the home screen by logging the error's exception with its extra
 * information, showing a short toast and hiding the stream views. Id 0 then opens the error
 * dialog; any other id releases the orientation lock instead. It shows a toast and changes views,
 * so it has to run on the main thread.
 */
package com.bellarex.xbxplay;

import android.content.pm.ActivityInfo;
import android.widget.Toast;

import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import app.logging.Logger;

public final class ApiErrorRunnable implements Runnable {

    public final int id;
    public final HomeActivity activity;
    public final ApiError error;

    public ApiErrorRunnable(HomeActivity activity, ApiError error, int id) {
        this.id = id;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        // Both branches log the same way and show the same toast string; they differ only in the
        // dialog versus the orientation reset.
        if(id == 0) {
            Logger.logExceptionFormat(error.getException(), "[HomeActivity]: {}", error.getAdditionalInformation());
            Toast.makeText(activity, activity.getString(R.string.oauth_could_not_refresh_token), Toast.LENGTH_SHORT).show();
            activity.hideStreamViews();
            activity.showErrorDialog();
        }else {
            Logger.logExceptionFormat(error.getException(), "[HomeActivity]: {}", error.getAdditionalInformation());
            Toast.makeText(activity, activity.getString(R.string.oauth_could_not_refresh_token), Toast.LENGTH_SHORT).show();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            activity.hideStreamViews();
        }
    }
}
