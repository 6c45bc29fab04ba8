/*
 * Login result callback that moves work to the main thread: action 0 treats the result as an
 * XBoxLoginResult and posts dispatcher code 13, any other action treats it as an OAuthError and
 * posts code 14, both with the login activity.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;

import app.dispatch.TaskDispatcher;
import app.util.ResultCallback;

public final class LoginCallback implements ResultCallback {
    public final int action;
    public final XBoxLoginViewActivity activity;

    public LoginCallback(XBoxLoginViewActivity xBoxLoginViewActivity, int i) {
        this.action = i;
        this.activity = xBoxLoginViewActivity;
    }

    @Override // app.util.ResultCallback
    public final void onResult(Object obj) {
        switch (this.action) {
            case 0: {
                // The cast throws ClassCastException if the object passed is not of the type that
                // matches the action.
                XBoxLoginResult xBoxLoginResult = (XBoxLoginResult) obj;
                XBoxLoginViewActivity xBoxLoginViewActivity = this.activity;
                xBoxLoginViewActivity.getClass();
                // Posting through a Handler on the main looper makes the dispatcher run on the UI
                // thread whatever thread delivered the result.
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(xBoxLoginViewActivity, 13, xBoxLoginResult));
                return;
            }
            default: {
                OAuthError oAuthError = (OAuthError) obj;
                XBoxLoginViewActivity xBoxLoginViewActivity = this.activity;
                xBoxLoginViewActivity.getClass();
                new Handler(Looper.getMainLooper()).post(new TaskDispatcher(xBoxLoginViewActivity, 14, oAuthError));
                return;
            }
        }
    }
}
