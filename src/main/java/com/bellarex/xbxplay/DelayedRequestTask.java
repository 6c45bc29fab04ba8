/*
 * A timer task that, unless the remote play activity is finishing, sends a keep-alive request for
 * the stored path using the activity's session client, token and base URI, with the response
 * handed to a ResponseCallback built around this task.
 */
package com.bellarex.xbxplay;

import app.tasks.ResponseCallback;
import app.xbox.tasks.XboxHomeClient;

import java.util.TimerTask;

public final class DelayedRequestTask extends TimerTask {
    public final WebRtcRemotePlayActivity activity;
    public final String path;

    public DelayedRequestTask(WebRtcRemotePlayActivity webRtcRemotePlayActivity, String str) {
        this.activity = webRtcRemotePlayActivity;
        this.path = str;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
        // Once the activity is finishing no request is sent, so a timer that fires after teardown
        // does nothing.
        if (webRtcRemotePlayActivity.isFinishing()) {
            return;
        }
        XboxHomeClient xboxHomeClient = webRtcRemotePlayActivity.sessionService;
        String gsToken = webRtcRemotePlayActivity.gsToken;
        String baseUri = webRtcRemotePlayActivity.baseUri;
        ResponseCallback responseCallback = new ResponseCallback(4, this);
        xboxHomeClient.getClass();
        XboxHomeClient.sendKeepAlive(gsToken, baseUri, this.path, responseCallback);
    }
}
