// Stand-in for org.webrtc.EncodedImage of the native WebRTC library (with rtpTimestamp of the customised build).
package org.webrtc;

import java.nio.ByteBuffer;

/**
 * Unlike the library's class, this stub has no Builder, qp value or retain and release counting.
 */
public class EncodedImage {
    public enum FrameType {
        EmptyFrame,
        VideoFrameKey,
        VideoFrameDelta
    }

    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeMs;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    public final long rtpTimestamp;

    EncodedImage(ByteBuffer buffer, int encodedWidth, int encodedHeight, long captureTimeNs, FrameType frameType, int rotation, long rtpTimestamp) {
        this.buffer = buffer;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeMs = captureTimeNs / 1000000;
        this.captureTimeNs = captureTimeNs;
        this.frameType = frameType;
        this.rotation = rotation;
        this.rtpTimestamp = rtpTimestamp;
    }
}
