/*
 * Renderer listener that, when the first frame renders, posts an ActionRunnable with code 14,
 * built around this listener, to the main thread; frame resolution changes get no handling.
 */
package com.bellarex.xbxplay;

import android.os.Handler;
import android.os.Looper;

import org.webrtc.RendererCommon;

public final class RendererEventsListener implements RendererCommon.RendererEvents {
    public final WebRtcRemotePlayActivity activity;

    public RendererEventsListener(WebRtcRemotePlayActivity webRtcRemotePlayActivity) {
        this.activity = webRtcRemotePlayActivity;
    }

    @Override // org.webrtc.RendererCommon.RendererEvents
    public final void onFirstFrameRendered() {
        new Handler(Looper.getMainLooper()).post(new androidx.activity.ActionRunnable(14, this));
    }

    @Override // org.webrtc.RendererCommon.RendererEvents
    public final void onFrameResolutionChanged(int i, int i2, int i3) {
    }
}
