package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

/**
 * Told by the hardware decoders about each frame they rendered.
 */
public interface RenderedFrameInfoListener {
    void informAboutRenderedFrame(long frameId, long captureTimeMs, long decodeTimeMs);
}
