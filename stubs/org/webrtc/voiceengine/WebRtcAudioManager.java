// Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the native WebRTC library: keeps the stereo flags.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean stereoOutput;
    private static volatile boolean stereoInput;

    public static synchronized void setStereoOutput(boolean enable) {
        stereoOutput = enable;
    }

    public static synchronized void setStereoInput(boolean enable) {
        stereoInput = enable;
    }

    public static boolean getStereoOutput() {
        return stereoOutput;
    }

    public static boolean getStereoInput() {
        return stereoInput;
    }
}
