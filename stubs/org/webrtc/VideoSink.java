// Stand-in for org.webrtc.VideoSink of the native WebRTC library.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
