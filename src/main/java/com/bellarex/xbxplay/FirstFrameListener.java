/*
 * Renderer listener that, on the first rendered frame, posts action 8 of RemotePlayActionRunnable
 * to the main thread, where the activity adjusts its layout, fades out the splash and shows the
 * gamepad hint.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import org.webrtc.RendererCommon;

public final class FirstFrameListener implements RendererCommon.SimpleRendererEvents {
    public final WebRtcRemotePlayActivity activity;

    public FirstFrameListener(WebRtcRemotePlayActivity webRtcRemotePlayActivity) {
        this.activity = webRtcRemotePlayActivity;
    }

    @Override // org.webrtc.RendererCommon.SimpleRendererEvents
    public final void onFirstFrameRendered() {
        Handler handler = new Handler(Looper.getMainLooper());
        WebRtcRemotePlayActivity webRtcRemotePlayActivity = this.activity;
        handler.post(new RemotePlayActionRunnable(webRtcRemotePlayActivity, 8));
    }
}
