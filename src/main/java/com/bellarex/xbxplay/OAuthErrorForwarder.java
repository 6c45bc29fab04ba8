/*
 * Forwards an OAuthError to the main looper as an OAuthErrorLogTask carrying the same callback.
 * Mode 0 becomes task code 0 and any other mode becomes task code 1; both paths end by reporting
 * false.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;

public final class OAuthErrorForwarder implements ResultCallback {

    public final int mode;
    public final ResultCallback callback;

    public OAuthErrorForwarder(ResultCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onResult(Object result) {
        // The cast happens before the switch, so every mode requires an OAuthError result.
        OAuthError oAuthError = (OAuthError) result;
        switch (mode) {
            case 0:
                new Handler(Looper.getMainLooper()).post(new OAuthErrorLogTask(oAuthError, callback, 0));
                break;
            default:
                new Handler(Looper.getMainLooper()).post(new OAuthErrorLogTask(oAuthError, callback, 1));
                break;
        }
    }
}
