/*
 * Builds WebRTC video decoders by asking a software factory and a caller-supplied hardware factory
 * for the same codec. When both return a decoder, they are combined in a VideoDecoderFallback with
 * the hardware decoder as primary and the software one as fallback. Otherwise whichever exists is
 * returned, or null if neither does. Only the hardware factory's codecs are advertised.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoDecoderFallback;

public class CustomVideoDecoderFactory implements VideoDecoderFactory {
    private final VideoDecoderFactory softwareVideoDecoderFactory;
    private final VideoDecoderFactory hardwareVideoDecoderFactory;

    public CustomVideoDecoderFactory(VideoDecoderFactory hardwareVideoDecoderFactory) {
        this.softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

        this.hardwareVideoDecoderFactory = hardwareVideoDecoderFactory;
    }

    @Nullable
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
        VideoDecoder softwareDecoder = this.softwareVideoDecoderFactory.createDecoder(codecInfo);
        // A null from either factory means it has no decoder for this codec, which is how the
        // checks below treat it.
        VideoDecoder hardwareDecoder = this.hardwareVideoDecoderFactory.createDecoder(codecInfo);

        if (hardwareDecoder != null && softwareDecoder != null) {
            // Both hardware and software supported, wrap it in a software fallback
            return new VideoDecoderFallback(
                softwareDecoder,
                hardwareDecoder
            );
        }

        // Otherwise, return whatever is available
        return hardwareDecoder != null ? hardwareDecoder : softwareDecoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        // Remove duplicate codecs
        LinkedHashSet<VideoCodecInfo> uniqueCodecs = new LinkedHashSet<>(Arrays.asList(
            this.hardwareVideoDecoderFactory.getSupportedCodecs()
        ));
        // The LinkedHashSet drops entries equal under VideoCodecInfo.equals and keeps the hardware
        // factory's order, so [H264 high, H264, H264 high] becomes [H264 high, H264].
        return uniqueCodecs.toArray(new VideoCodecInfo[0]);
    }
}
