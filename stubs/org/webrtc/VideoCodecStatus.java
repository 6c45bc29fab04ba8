// Stand-in for org.webrtc.VideoCodecStatus of the native WebRTC library.
package org.webrtc;

public enum VideoCodecStatus {
    OK,
    NO_OUTPUT,
    ERROR,
    FALLBACK_SOFTWARE,
    UNINITIALIZED,
    ERR_PARAMETER,
    TIMEOUT
}
