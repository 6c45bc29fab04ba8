/*
 * Logs a failed Xbox Live credential update and, when a callback is present, posts a
 * BooleanResultTask so the callback hears false on the main thread. Code 0 posts result code 2 and
 * any other code posts result code 6; both are even codes and report false.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import app.logging.Logger;
import app.util.ResultCallback;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;

public final class OAuthErrorLogTask implements Runnable {

    public final int code;
    public final OAuthError error;
    public final ResultCallback callback;

    public OAuthErrorLogTask(OAuthError error, ResultCallback callback, int code) {
        this.code = code;
        this.error = error;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (code) {
            case 0:
                // error must be non-null, since its toString is called to build the log arguments.
                Logger.warnFormatted(new Object[]{error.toString()}, "Could not update XBox live credentials. Error: {}");
                // With a null callback the failure is only logged.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new BooleanResultTask(callback, 2));
                }
                break;
            default:
                Logger.warnFormatted(new Object[]{error.toString()}, "Could not update XBox live credentials. Error: {}");
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(new BooleanResultTask(callback, 6));
                }
                break;
        }
    }
}
