// Stand-in for org.webrtc.SoftwareVideoDecoderFactory of the native WebRTC library. Its decoder reads the Annex-B
// H.264 units the stand-in console sends (IDR or non-IDR slice) and hands a frame of the image's size to the
// callback; there are no pixels.
package org.webrtc;

import java.nio.ByteBuffer;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        if (!VideoCodecMimeType.H264.toSdpCodecName().equalsIgnoreCase(info.name)) {
            return null;
        }
        return new SoftwareDecoder();
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[] {
            new VideoCodecInfo(VideoCodecMimeType.H264.toSdpCodecName(), MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, false, 1))
        };
    }

    private static final class SoftwareDecoder implements VideoDecoder {
        private Callback callback;
        private int width;
        private int height;
        private boolean keyFrameRequired;

        @Override
        public VideoCodecStatus initDecode(Settings settings, Callback decodeCallback) {
            callback = decodeCallback;
            width = settings.width;
            height = settings.height;
            keyFrameRequired = true;
            return VideoCodecStatus.OK;
        }

        @Override
        public VideoCodecStatus release() {
            callback = null;
            return VideoCodecStatus.OK;
        }

        @Override
        public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
            Callback callback = this.callback;
            if (callback == null) {
                return VideoCodecStatus.UNINITIALIZED;
            }
            ByteBuffer data = frame.buffer;
            if (data == null || data.remaining() < 5) {
                return VideoCodecStatus.ERR_PARAMETER;
            }
            int start = data.position();
            // A three-byte start code is rejected, though Annex-B allows it.
            if (data.get(start) != 0 || data.get(start + 1) != 0 || data.get(start + 2) != 0 || data.get(start + 3) != 1) {
                return VideoCodecStatus.ERROR;
            }
            // Only the first NAL unit counts, so a key frame led by SPS and PPS gives ERROR, which
            // a real H.264 decoder accepts.
            int nalType = data.get(start + 4) & 0x1f;
            if (nalType != 5 && nalType != 1) {
                return VideoCodecStatus.ERROR;
            }
            if (keyFrameRequired && nalType != 5) {
                return VideoCodecStatus.NO_OUTPUT;
            }
            keyFrameRequired = false;
            if (frame.encodedWidth > 0 && frame.encodedHeight > 0) {
                width = frame.encodedWidth;
                height = frame.encodedHeight;
            }
            long startNs = System.nanoTime();
            final int frameWidth = width;
            final int frameHeight = height;
            // The buffer holds only a size, and no pixels are decoded as the library's decoders
            // do.
            VideoFrame.Buffer buffer = new VideoFrame.Buffer() {
                @Override
                public int getWidth() {
                    return frameWidth;
                }

                @Override
                public int getHeight() {
                    return frameHeight;
                }
            };
            data.position(data.limit());
            callback.onDecodedFrame(new VideoFrame(buffer, frame.rotation, frame.captureTimeNs), (int) ((System.nanoTime() - startNs) / 1000000), null);
            return VideoCodecStatus.OK;
        }

        @Override
        public String getImplementationName() {
            return "stand-in software H264";
        }
    }
}
