// Stand-in for org.webrtc.s_2 (the default VideoDecoder.createNativeVideoDecoder() as the customised WebRTC build
// names it): a Java decoder has no native counterpart.
package org.webrtc;

public final class s_2 {
    public static long a(VideoDecoder decoder) {
        return 0;
    }
}
