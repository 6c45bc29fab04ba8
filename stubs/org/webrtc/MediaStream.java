// Stand-in for org.webrtc.MediaStream of the native WebRTC library (unified plan: never handed out).
package org.webrtc;

public class MediaStream {
    private final String id;

    MediaStream(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MediaStream " + id;
    }
}
