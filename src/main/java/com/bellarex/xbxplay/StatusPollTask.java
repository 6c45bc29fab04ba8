/*
 * TimerTask that sends a keep-alive to the console session on each run. It reads the activity's
 * session helper, gamestream token and base URI each time, so changes to those fields are used on
 * the next run, and it does nothing once the activity is finishing.
 */
package com.bellarex.xbxplay;

import java.util.TimerTask;

import app.tasks.ResponseCallback;
import app.xbox.tasks.XboxHomeClient;

public final class StatusPollTask extends TimerTask {

    public final WebRtcGamepadActivity activity;
    public final String target;

    public StatusPollTask(WebRtcGamepadActivity activity, String target) {

        this.activity = activity;
        this.target = target;

    }

    @Override
    public void run() {

        // Skips the request while the activity is closing, since the task may keep firing until
        // its timer is cancelled.
        if (activity.isFinishing()) {
            return;
        }

        final XboxHomeClient sessionHelper = activity.sessionHelper;
        final String gamestreamToken = activity.gamestreamToken;

        final String baseUri = activity.baseUri;

        // The reply goes to ResponseCallback with code 2 and this task.
        sessionHelper.sendKeepAlive(gamestreamToken, baseUri, target, new ResponseCallback(2, this));

    }
}
