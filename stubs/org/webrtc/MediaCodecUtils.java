// Stand-in for org.webrtc.MediaCodecUtils of the native WebRTC library (public here, with getCodecProperties of the
// customised build).
package org.webrtc;

import android.media.MediaCodecInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaCodecUtils {
    public static final int[] DECODER_COLOR_FORMATS = new int[] {
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
    };

    /** The first of the wanted formats that the capabilities offer, or null. */
    public static Integer selectColorFormat(int[] supportedColorFormats, MediaCodecInfo.CodecCapabilities capabilities) {
        for (int supportedColorFormat : supportedColorFormats) {
            for (int codecColorFormat : capabilities.colorFormats) {
                if (codecColorFormat == supportedColorFormat) {
                    return codecColorFormat;
                }
            }
        }
        return null;
    }

    /**
     * The SDP format parameters of a codec. For H.264: the profile-level-id of the constrained high (high profile)
     * or constrained baseline profile at level 3.1, asymmetric levels allowed, and the packetization mode given by
     * option.
     */
    public static Map<String, String> getCodecProperties(VideoCodecMimeType type, boolean highProfile, int option) {
        Map<String, String> properties = new HashMap<>();
        if (type == VideoCodecMimeType.H264) {
            properties.put("level-asymmetry-allowed", "1");
            properties.put("packetization-mode", String.valueOf(option));
            properties.put("profile-level-id", highProfile ? "640c1f" : "42e01f");
        }
        return properties;
    }
}
