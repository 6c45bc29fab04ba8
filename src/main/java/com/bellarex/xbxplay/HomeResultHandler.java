/*
 * Handles results of the home screen's credential and xHome login steps, with mode selecting how
 * the result object is read. Mode 0 takes a Boolean; on true it pulls the GSSV token from the
 * selected login result and starts the async xHome login. That login gets a mode 1 handler for
 * success and a mode 2 handler for failure. Modes 1, 2 and any other post their follow-up onto the
 * main looper, so activity and UI work runs on the main thread.
 */
package com.bellarex.xbxplay;

import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.dispatch.TaskDispatcher;
import app.logging.Logger;
import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;

public final class HomeResultHandler implements ResultCallback {

    public final int mode;
    public final HomeActivity activity;

    public HomeResultHandler(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onResult(Object result) {
        switch (mode) {
            case 0:
                Boolean success = (Boolean) result;
                // Unboxing throws if result is null, so mode 0 always needs a Boolean.
                if (success) {
                    XBoxLiveResult liveResult = activity.getSelectedLoginResult();
                    // A missing login result and a missing GSSV token both end in
                    // handleInvalidCredentials instead of a login attempt.
                    if (liveResult == null) {
                        Logger.warn("[HomeActivity]: selectedXBoxLiveResult was null");
                        activity.handleInvalidCredentials();
                    } else {
                        XBoxXstsTokenResult gssvTokenResult = liveResult.getXBoxGssvTokenResult();
                        if (gssvTokenResult == null) {
                            Logger.warn("[HomeActivity]: xboxGssvToken was null");
                            activity.handleInvalidCredentials();
                        } else {
                            activity.xboxHomeClient.loginXhomeAsync(gssvTokenResult, new HomeResultHandler(activity, 1), new HomeResultHandler(activity, 2));
                        }
                    }
                } else {
                    // On failure the screen is released from any fixed orientation, the stream
                    // views are hidden, and a short toast is shown before the error dialog.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    activity.hideStreamViews();
                    Toast.makeText(activity, activity.getString(2131886559), Toast.LENGTH_SHORT).show();
                    activity.showErrorDialog();
                }
                break;
            case 1:
                XBoxXHomeLoginResult loginResult = (XBoxXHomeLoginResult) result;
                // The login result is handed to a TaskDispatcher with code 7, run on the main
                // thread.
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(activity, 7, loginResult));
                break;
            case 2:
                ApiError relayError = (ApiError) result;
                // Errors from the xHome login started in mode 0 go to ApiErrorRunnable with code
                // 0.
                new Handler(Looper.getMainLooper()).post(new ApiErrorRunnable(activity, relayError, 0));
                break;
            // Any mode other than 0 to 2 ends up here and uses ApiErrorRunnable code 1 instead of 0.
            default:
                ApiError refreshError = (ApiError) result;
                new Handler(Looper.getMainLooper()).post(new ApiErrorRunnable(activity, refreshError, 1));
                break;
        }
    }
}
