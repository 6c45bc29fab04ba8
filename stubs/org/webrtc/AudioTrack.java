// Stand-in for org.webrtc.AudioTrack of the native WebRTC library (the console's audio; no sound is played).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
