// Stand-in for org.webrtc.VideoCodecMimeType of the native WebRTC library (public here, with the SDP name helpers
// of the customised build).
package org.webrtc;

public enum VideoCodecMimeType {
    VP8("video/x-vnd.on2.vp8"),
    VP9("video/x-vnd.on2.vp9"),
    H264("video/avc"),
    AV1("video/av01");

    private final String mimeType;

    VideoCodecMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String mimeType() {
        return mimeType;
    }

    public String toSdpCodecName() {
        return name();
    }

    public static VideoCodecMimeType fromSdpCodecName(String codecName) {
        return valueOf(codecName.toUpperCase(java.util.Locale.ROOT));
    }
}
