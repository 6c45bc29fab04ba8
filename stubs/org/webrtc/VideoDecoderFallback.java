// Stand-in for org.webrtc.VideoDecoderFallback of the native WebRTC library: uses the primary decoder until it
// answers FALLBACK_SOFTWARE or fails to start, then the fallback one.
package org.webrtc;

/**
 * This stub switches decoders in Java, while the library's class only wraps a native decoder that
 * does the switching itself.
 */
public class VideoDecoderFallback implements VideoDecoder {
    private final VideoDecoder fallback;
    private final VideoDecoder primary;
    private VideoDecoder active;
    private Settings settings;
    private Callback callback;

    public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
        this.fallback = fallback;
        this.primary = primary;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
        this.settings = settings;
        this.callback = decodeCallback;
        active = primary;
        VideoCodecStatus status = primary.initDecode(settings, decodeCallback);
        if (status == VideoCodecStatus.OK) {
            return status;
        }
        return switchToFallback();
    }

    private VideoCodecStatus switchToFallback() {
        if (active != fallback) {
            primary.release();
            active = fallback;
            return fallback.initDecode(settings, callback);
        }
        return VideoCodecStatus.ERROR;
    }

    @Override
    public VideoCodecStatus release() {
        return active == null ? VideoCodecStatus.OK : active.release();
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        if (active == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        VideoCodecStatus status = active.decode(frame, info);
        if (status == VideoCodecStatus.FALLBACK_SOFTWARE && active != fallback) {
            status = switchToFallback();
            if (status == VideoCodecStatus.OK) {
                frame.buffer.rewind();
                status = active.decode(frame, info);
            }
        }
        return status;
    }

    @Override
    public String getImplementationName() {
        return active == null ? primary.getImplementationName() : active.getImplementationName();
    }
}
