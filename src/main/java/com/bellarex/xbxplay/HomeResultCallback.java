/*
 * Receives the home result of a server request and hands it to the main thread as a
 * BackgroundTask, together with the stored title and message. Id 0 builds the task for the phone
 * home activity and any other id for the TV one, each with its own fixed task number.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import app.util.ResultCallback;
import app.dispatch.ActivityBase;
import app.tasks.BackgroundTask;

import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xbxplay.tv.TvHomeActivity;

public final class HomeResultCallback implements ResultCallback {

    public final int id;
    public final ActivityBase activity;
    public final String title;
    public final String message;

    public HomeResultCallback(ActivityBase activity, String title, String message, int id) {
        this.id = id;
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    @Override
    public final void onResult(Object result) {
        if(id == 0) {
            XBoxServerHomeResult xboxResult = (XBoxServerHomeResult) result;
            // Posting to the main looper lets the task update views even when onResult is called
            // on another thread.
            new Handler(Looper.getMainLooper()).post(new BackgroundTask((HomeActivity) activity, xboxResult, title, message, 4));
        }else {
            XBoxServerHomeResult xboxResult = (XBoxServerHomeResult) result;
            new Handler(Looper.getMainLooper()).post(new BackgroundTask((TvHomeActivity) activity, xboxResult, title, message, 6));
        }
    }
}
