/*
 * Decodes encoded frames with a codec chosen by name, which renders each output buffer into a
 * Surface backed by a SurfaceTexture. decode runs on the thread that called initDecode: it queues
 * input and records each frame's timing in frameInfos. A separate output thread dequeues and
 * renders each output and pairs it with the oldest recorded entry, then notifies the callback and
 * the optional listener. The volatile running flag ends that thread, which then stops and releases
 * the codec itself. initDecode must come before decode, and a size change seen in decode tears
 * everything down and builds it again.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

import settings.StreamSettings;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.view.Surface;

import androidx.annotation.Nullable;

import app.logging.Logger;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.webrtc.EglBase;
import org.webrtc.EncodedImage;
import org.webrtc.Logging;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCodecMimeType;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoFrame;

/**
 * Android hardware video decoder that renders into a detached SurfaceTexture and hands each
 * rendered frame's size and timing to the decoder callback, which passes it on to the video sinks.
 */
public class RealTimeOpenGlHardwareVideoDecoder implements VideoDecoder {
    private static final String TAG = "RealTimeOpenGlHardwareVideoDecoder";

    /**
     * Input waits up to 0.5 s for a free buffer. Output waits 0.1 s, so the output loop checks
     * running at least that often. Release waits 5 s for that loop to end.
     */
    private static final int DEQUEUE_INPUT_TIMEOUT_US = 500000;
    private static final int DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 100000;
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

    private final String codecName;
    private final VideoCodecMimeType codecType;
    private final MediaCodecInfo mediaCodecInfo;
    private final int colorFormat;
    private final StreamSettings streamSettings;
    private final EglBase.Context sharedContext;
    /**
     * FIFO shared by the decode thread, which appends, and the output thread, which takes the
     * head. The pairing holds only while outputs arrive in input order, one per input.
     */
    private final BlockingDeque<RealTimeSurfaceHardwareVideoDecoder.FrameInfo> frameInfos = new LinkedBlockingDeque<>();

    private ThreadUtils.ThreadChecker decoderThreadChecker;
    /**
     * Volatile because release on the decode thread writes it while the output loop reads it.
     */
    private volatile boolean running;
    private int width;
    private int height;
    /**
     * Set on every init or reinit, so delta frames are dropped until a key frame has been queued.
     */
    private boolean keyFrameRequired;
    private Callback callback;
    private MediaCodec codec;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private Thread outputThread;
    /**
     * May be set or cleared at any time. The output thread copies it into a local once per frame.
     */
    private @Nullable RenderedFrameInfoListener renderedFrameInfoListener;

    public RealTimeOpenGlHardwareVideoDecoder(String codecName, VideoCodecMimeType codecType, MediaCodecInfo mediaCodecInfo, int colorFormat, StreamSettings streamSettings, EglBase.Context sharedContext) {
        Logging.d(TAG, "ctor name: " + codecName + " type: " + codecType + " color format: " + colorFormat);
        this.codecName = codecName;
        this.codecType = codecType;
        this.mediaCodecInfo = mediaCodecInfo;
        this.colorFormat = colorFormat;
        this.streamSettings = streamSettings;
        this.sharedContext = sharedContext;
    }

    public void addRenderedFrameListener(RenderedFrameInfoListener renderedFrameInfoListener) {
        this.renderedFrameInfoListener = renderedFrameInfoListener;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        // The checker binds to the calling thread, so decode and any reinit must come from this
        // same thread.
        this.decoderThreadChecker = new ThreadUtils.ThreadChecker();
        this.callback = callback;
        return initDecodeInternal(settings.width, settings.height);
    }

    private VideoCodecStatus initDecodeInternal(int width, int height) {
        decoderThreadChecker.checkIsOnValidThread();
        // A live output thread means a codec is already set up. Callers release first, as decode
        // does on a size change.
        if (outputThread != null) {
            Logging.e(TAG, "initDecodeInternal called while the codec is already running");
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }
        this.width = width;
        this.height = height;
        keyFrameRequired = true;
        // Detached texture in multi-buffer mode, sized to the stream so the codec's output surface
        // matches it.
        surfaceTexture = new SurfaceTexture(false);
        surfaceTexture.setDefaultBufferSize(width, height);
        surface = new Surface(surfaceTexture);

        String deviceModel = Build.DEVICE == null ? "Unknown" : Build.DEVICE;
        int attempt = 0;
        // At most three tries: attempt 0 with low latency and the highest operating rate, attempt
        // 1 with low latency only, attempt 2 with neither. When attempt 2 fails, moreVariants is
        // false and the decoder gives up.
        while (true) {
            // A fresh format on each attempt, so options from an earlier variant do not carry
            // over.
            MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
            // -1 leaves the color format to the codec.
            if (colorFormat != -1) {
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            }
            if (StreamingMediaCodecHelper.decoderSupportsAdaptivePlayback(mediaCodecInfo, codecType.mimeType())) {
                // The maximum size equals the starting size. A larger stream goes through the
                // release and reinit path in decode.
                format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
                format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && streamSettings.useRealtimePriority) {
                // Priority 0 asks MediaCodec for realtime operation.
                format.setInteger(MediaFormat.KEY_PRIORITY, 0);
            }
            boolean moreVariants = StreamingMediaCodecHelper.setDecoderLowLatencyOptions(deviceModel, format, mediaCodecInfo, attempt);
            if (tryConfigureDecoder(format)) {
                break;
            }
            if (!moreVariants) {
                Logger.logFormatted(new Object[]{codecName}, "[RealTimeOpenGlHardwareVideoDecoder]: Could not create media decoder {}, use software decoder as fallback");
                // release also clears the callback and frees the surfaces, so later decode calls
                // return UNINITIALIZED.
                release();
                return VideoCodecStatus.FALLBACK_SOFTWARE;
            }
            attempt++;
        }

        running = true;
        // The thread owns the codec's shutdown: once running is false, it finishes its current
        // dequeue and then stops and releases the codec.
        outputThread = new Thread("AndroidVideoDecoder.outputThread") {
            @Override
            public void run() {
                while (running) {
                    deliverDecodedFrame();
                }
                try {
                    codec.stop();
                    codec.release();
                } catch (Exception e) {
                    Logging.e(TAG, "Media decoder release failed", e);
                }
            }
        };
        outputThread.start();
        return VideoCodecStatus.OK;
    }

    private boolean tryConfigureDecoder(MediaFormat format) {
        try {
            // Each attempt creates a new codec. A failed one is released and codec is set to null,
            // so decode returns UNINITIALIZED rather than using it.
            codec = MediaCodec.createByCodecName(codecName);
            codec.configure(format, surface, null, 0);
            codec.start();
            return true;
        } catch (Exception e) {
            if (codec != null) {
                try {
                    codec.release();
                } catch (Exception ignored) {
                }
                codec = null;
            }
            return false;
        }
    }

    private void deliverDecodedFrame() {
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Negative results (timeouts, format or buffer notices) return without touching
            // frameInfos, which keeps it aligned with real frames.
            int result = codec.dequeueOutputBuffer(info, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);
            if (result < 0) {
                return;
            }
            // Null when outputs outnumber recorded inputs. The frame is then sent with rotation 0
            // and no decode time.
            RealTimeSurfaceHardwareVideoDecoder.FrameInfo frameInfo = frameInfos.poll();
            // Time from queueing the input to now. For example, queued at 1000 ms and dequeued at
            // 1016 ms gives 16.
            Integer decodeTimeMs = frameInfo == null ? null : (int) (SystemClock.elapsedRealtime() - frameInfo.decodeStartTimeMs);
            long presentTimeMs = SystemClock.elapsedRealtime();
            // true renders the buffer into the surface.
            codec.releaseOutputBuffer(result, true);

            // Copied into finals so the buffer reports the size in use when this frame was
            // dequeued.
            final int frameWidth = width;
            final int frameHeight = height;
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
            // Read once into a local, because release may null the field from another thread.
            Callback callback = this.callback;
            if (callback != null) {
                // presentationTimeUs came from captureTimeNs in decode, so multiplying by 1000
                // gives nanoseconds again.
                callback.onDecodedFrame(new VideoFrame(buffer, frameInfo == null ? 0 : frameInfo.rotation, info.presentationTimeUs * 1000), decodeTimeMs, null);
            }
            RenderedFrameInfoListener renderedFrameInfoListener = this.renderedFrameInfoListener;
            if (renderedFrameInfoListener != null && frameInfo != null) {
                // The third value is the time spent in rendering and the callback, measured from
                // presentTimeMs. decodeTimeMs is always set when frameInfo is not null.
                renderedFrameInfoListener.informAboutRenderedFrame(frameInfo.rtpTimestampMs, decodeTimeMs.intValue(), SystemClock.elapsedRealtime() - presentTimeMs);
            }
        } catch (IllegalStateException e) {
            // The frame is logged and dropped, and the loop keeps calling this while running is
            // true.
            Logging.e(TAG, "deliverDecodedFrame failed", e);
        }
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        decoderThreadChecker.checkIsOnValidThread();
        if (codec == null || callback == null) {
            return VideoCodecStatus.UNINITIALIZED;
        }
        ByteBuffer jobBuffer = frame.buffer;
        if (jobBuffer == null || jobBuffer.remaining() == 0) {
            return VideoCodecStatus.ERR_PARAMETER;
        }
        int size = jobBuffer.remaining();
        // Only frames that carry a size (positive product) can trigger a rebuild. For example, a
        // 1920x1080 key frame arriving while set up for 1280x720 releases the codec, clears stale
        // frame infos and reinitializes at the new size.
        if (frame.encodedWidth * frame.encodedHeight > 0 && (frame.encodedWidth != width || frame.encodedHeight != height)) {
            VideoCodecStatus status = releaseInternal();
            if (status != VideoCodecStatus.OK) {
                return status;
            }
            frameInfos.clear();
            status = initDecodeInternal(frame.encodedWidth, frame.encodedHeight);
            if (status != VideoCodecStatus.OK) {
                return status;
            }
        }
        // After init or reinit, each non-key frame is refused with NO_OUTPUT until a key frame
        // arrives.
        if (keyFrameRequired && frame.frameType != EncodedImage.FrameType.VideoFrameKey) {
            return VideoCodecStatus.NO_OUTPUT;
        }
        int index;
        try {
            index = codec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT_US);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "dequeueInputBuffer failed", e);
            return VideoCodecStatus.ERROR;
        }
        if (index < 0) {
            return VideoCodecStatus.ERROR;
        }
        // A missing buffer, or one smaller than the frame, returns ERROR.
        ByteBuffer buffer = codec.getInputBuffer(index);
        if (buffer == null || buffer.capacity() < size) {
            return VideoCodecStatus.ERROR;
        }
        // put copies the remaining bytes and advances the source position, which is why size was
        // read earlier.
        buffer.put(jobBuffer);
        // Recorded before queueing so the output thread finds it as soon as the codec emits the
        // frame. pollLast below removes it if queueing fails.
        frameInfos.offer(new RealTimeSurfaceHardwareVideoDecoder.FrameInfo(SystemClock.elapsedRealtime(), frame.rtpTimestamp, frame.captureTimeMs, frame.rotation));
        try {
            // captureTimeNs goes in as microseconds and comes back as the output's
            // presentationTimeUs.
            codec.queueInputBuffer(index, 0, size, TimeUnit.NANOSECONDS.toMicros(frame.captureTimeNs), 0);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "queueInputBuffer failed", e);
            frameInfos.pollLast();
            return VideoCodecStatus.ERROR;
        }
        // Cleared only after a successful queue, so a key frame that failed to queue keeps delta
        // frames blocked.
        keyFrameRequired = false;
        return VideoCodecStatus.OK;
    }

    private VideoCodecStatus releaseInternal() {
        // When not running there is no thread or codec to stop, only the surfaces to free.
        if (!running) {
            releaseSurface();
            return VideoCodecStatus.OK;
        }
        try {
            running = false;
            // The output thread stops and releases the codec. This waits up to 5 s for that to
            // finish.
            if (!RealTimeSurfaceHardwareVideoDecoder.joinUninterruptibly(outputThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
                Logging.e(TAG, "Media decoder release timeout", new RuntimeException());
                return VideoCodecStatus.TIMEOUT;
            }
        } finally {
            // Runs even on timeout, so the fields reset and a later init is not refused. The
            // caller still receives TIMEOUT.
            codec = null;
            outputThread = null;
            releaseSurface();
        }
        return VideoCodecStatus.OK;
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    public VideoCodecStatus release() {
        // The fields are cleared whatever status releaseInternal returns.
        VideoCodecStatus status = releaseInternal();
        callback = null;
        frameInfos.clear();
        renderedFrameInfoListener = null;
        return status;
    }

    @Override
    public String getImplementationName() {
        return codecName;
    }
}
