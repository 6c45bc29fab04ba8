/*
 * Decodes a video stream in hardware and renders each output straight to a given Surface. WebRTC
 * calls initDecode, then decode for each encoded frame, then release. decode runs on the thread
 * that called initDecode: it copies each frame into a codec input buffer and records a FrameInfo
 * in frameInfos. A separate output thread dequeues output buffers, keeps only the newest, renders
 * it, and pairs it with the queued FrameInfo to report decode and render timing. Stopping clears
 * running and joins that thread, which stops and releases the codec itself; onFrame receives the
 * rendered buffer's metadata through renderedTextureMetadata.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

import settings.StreamSettings;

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

import org.webrtc.EncodedImage;
import org.webrtc.Logging;
import org.webrtc.RendererCommon;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCodecMimeType;
import org.webrtc.VideoCodecStatus;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Android hardware video decoder that renders directly to a surface.
 */
public class RealTimeSurfaceHardwareVideoDecoder implements VideoDecoder, VideoSink {
    private static final String TAG = "RealTimeSurfaceHardwareVideoDecoder";

    // Maximum time in us to wait for an input buffer from the decoder.
    private static final int DEQUEUE_INPUT_TIMEOUT_US = 500000;
    // Time in us to wait for the MediaCodec output buffer. Used to periodically check running.
    private static final int DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US = 100000;
    // Max. number of ms to wait for the MediaCodec to release.
    private static final int MEDIA_CODEC_RELEASE_TIMEOUT_MS = 5000;

    private final String codecName;
    private final VideoCodecMimeType codecType;
    private final MediaCodecInfo mediaCodecInfo;
    private final StreamSettings streamSettings;
    private final RendererCommon.SimpleRendererEvents simpleRendererEvents;

    /**
     * decode adds one entry per queued input buffer and the output thread polls one per output
     * buffer, so the timing stays matched only while the codec emits one output per input. The
     * queue is cleared on reinit and release.
     */
    private final BlockingDeque<FrameInfo> frameInfos;
    /**
     * The output thread's loop reads this flag. It is set true only after the codec has started,
     * and releaseInternal sets it false to stop the loop.
     */
    private volatile boolean running;
    /**
     * The output thread writes this if codec.release() throws; releaseInternal reads and clears it
     * after the join.
     */
    private volatile Exception shutdownException;

    // Guards reads of width and height in decode().
    private final Object dimensionLock = new Object();

    private final Object renderedTextureMetadataLock = new Object();
    /**
     * The output thread fills this for the buffer it just rendered, and onFrame consumes it.
     * isInitialised shows whether unconsumed data is present.
     */
    private final DecodedTextureMetadata renderedTextureMetadata;

    private final @Nullable Surface surface;
    /**
     * Created in initDecode, so only the thread that called initDecode may run decode,
     * reinitDecode and initDecodeInternal.
     */
    private ThreadUtils.ThreadChecker decoderThreadChecker;
    private int width;
    private int height;
    private Callback callback;
    /**
     * Set on every (re)initialisation, so decode refuses delta frames until a key frame has been
     * queued.
     */
    private boolean keyFrameRequired;
    /**
     * Non-null from a successful configuration until releaseInternal. decode treats null as
     * uninitialised.
     */
    private MediaCodec codec;

    /**
     * Non-null while a codec is active, so initDecodeInternal refuses to start a second one.
     */
    private Thread outputThread;
    private ThreadUtils.ThreadChecker outputThreadChecker;
    private @Nullable RenderedFrameInfoListener renderedFrameInfoListener;

    /**
     * Creates a new RealTimeSurfaceHardwareVideoDecoder.
     *
     * @param codecName The hardware codec name.
     * @param codecType The type of the hardware codec.
     * @param mediaCodecInfo The media codec info.
     * @param surface The surface to decode to.
     * @param simpleRendererEvents events for the renderer
     */
    public RealTimeSurfaceHardwareVideoDecoder(String codecName, VideoCodecMimeType codecType, MediaCodecInfo mediaCodecInfo, StreamSettings streamSettings, Surface surface, @Nullable RendererCommon.SimpleRendererEvents simpleRendererEvents) {
        Logging.d(TAG, "ctor name: " + codecName + " type: " + codecType + " surfaceView: " + surface);
        this.codecName = codecName;
        this.codecType = codecType;
        this.mediaCodecInfo = mediaCodecInfo;
        this.streamSettings = streamSettings;
        this.surface = surface;
        this.simpleRendererEvents = simpleRendererEvents;
        this.frameInfos = new LinkedBlockingDeque<>();
        this.renderedTextureMetadata = new DecodedTextureMetadata(0, 0);
    }

    /**
     * width and height must already hold the new frame size; initDecodeInternal stores them before
     * it builds each format.
     */
    private MediaFormat createBaseMediaFormat()
    {
        MediaFormat format = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);

        // Frame rate hint for the decoder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
        }

        // The max size equals the current size, so a larger stream is handled by the
        // reinitialisation in decode, not by adaptive playback.
        if (StreamingMediaCodecHelper.decoderSupportsAdaptivePlayback(mediaCodecInfo, codecType.mimeType())) {
            // Tell the decoder the largest frame size to expect during adaptive playback.
            format.setInteger(MediaFormat.KEY_MAX_WIDTH, width);
            format.setInteger(MediaFormat.KEY_MAX_HEIGHT, height);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && streamSettings.useRealtimePriority) {
            // Applied only when streamSettings.useRealtimePriority is set, and only on Android M
            // or later, where KEY_PRIORITY is available.
            format.setInteger(MediaFormat.KEY_PRIORITY, 0x00000000 /* realtime priority */);
        }

        return format;
    }

    /**
     * The thread creates its own checker, so deliverDecodedFrame and releaseCodecOnOutputThread
     * run only on it. After running turns false, it finishes its current wait of at most 100 ms
     * and then releases the codec; releaseInternal joins on this.
     */
    private Thread createOutputThread() {
        return new Thread("AndroidVideoDecoder.outputThread") {
            @Override
            public void run() {
                outputThreadChecker = new ThreadUtils.ThreadChecker();
                while (running) {
                    deliverDecodedFrame();
                }
                releaseCodecOnOutputThread();
            }
        };
    }

    private void deliverDecodedFrame() {
        outputThreadChecker.checkIsOnValidThread();
        try {
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Wait up to 100 ms for an output buffer.
            int result = codec.dequeueOutputBuffer(info, DEQUEUE_OUTPUT_BUFFER_TIMEOUT_US);

            // Negative values are MediaCodec info codes, such as a timeout or a format change. The
            // loop simply calls again.
            if (result < 0) {
                // No output buffer available
                Logging.v(TAG, "dequeueOutputBuffer returned " + result);
                return;
            }

            // Get frame info in this thread because only this thread can poll frame infos
            FrameInfo frameInfo = this.frameInfos.poll();
            // Stays null when no FrameInfo is queued, and then no timing is reported below.
            Integer decodeTimeMs = null;
            if (frameInfo != null) {
                decodeTimeMs = (int) (SystemClock.elapsedRealtime() - frameInfo.decodeStartTimeMs);
            }

            long presentTimeMs = SystemClock.elapsedRealtime();
            // Drain all pending output buffers, dropping every one but the newest, which gets rendered.
            while (true) {
                // With buffers A, B and C ready, A is dequeued above, then B replaces A and C
                // replaces B. A and B are released without rendering and C is shown, each step
                // taking the next FrameInfo.
                int nextResult = codec.dequeueOutputBuffer(info, 0);
                if (nextResult < 0) {
                    break;
                }
                codec.releaseOutputBuffer(result, false);
                result = nextResult;
                // Each dropped buffer consumes its own frame info, so the rendered buffer gets its matching entry.
                frameInfo = this.frameInfos.poll();
                decodeTimeMs = frameInfo == null ? null : (int) (SystemClock.elapsedRealtime() - frameInfo.decodeStartTimeMs);
            }
            // The overload that takes a render timestamp sends the buffer to the surface the codec
            // was configured with.
            codec.releaseOutputBuffer(result, 0);

            // Present the frame
            this.renderedTextureMetadata.presentationTimestampUs = info.presentationTimeUs;
            this.renderedTextureMetadata.decodeTimeMs = decodeTimeMs;
            this.renderedTextureMetadata.isInitialised = true;

            // The reported render delay runs from before draining until after the release, in ms.
            long renderedTimeMs = SystemClock.elapsedRealtime();
            RenderedFrameInfoListener renderedFrameInfoListener = this.renderedFrameInfoListener;
            // decodeTimeMs is non-null whenever frameInfo is, because the two are always set
            // together.
            if (renderedFrameInfoListener != null && frameInfo != null) {
                renderedFrameInfoListener.informAboutRenderedFrame(frameInfo.rtpTimestampMs, decodeTimeMs.intValue(), renderedTimeMs - presentTimeMs);
            }
        }
        catch (IllegalStateException e) {
            // A codec in the wrong state throws IllegalStateException. It is logged and the loop
            // keeps running until running turns false.
            Logging.e(TAG, "deliverDecodedFrame failed", e);
        }
    }

    private VideoCodecStatus initDecodeInternal(int width, int height) {
        decoderThreadChecker.checkIsOnValidThread();
        Logging.d(TAG, "initDecodeInternal name: " + codecName + " type: " + codecType + " width: " + width + " height: " + height);
        // A second initialisation while a codec is active reports FALLBACK_SOFTWARE instead of
        // replacing the codec.
        if (outputThread != null) {
            Logging.e(TAG, "initDecodeInternal called while the codec is already running");
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }

        this.width = width;
        this.height = height;

        keyFrameRequired = true;
        int reconfigureAttempt = 0;

        // A null device name is replaced, so the helper always receives a string.
        String deviceModel = Build.DEVICE == null ? "Unknown" : Build.DEVICE;

        while (true) {
            MediaFormat format = createBaseMediaFormat();

            // Apply the low-latency decoder options for this attempt
            boolean needsReconfigure = StreamingMediaCodecHelper.setDecoderLowLatencyOptions(deviceModel, format, mediaCodecInfo, reconfigureAttempt);
            // Each attempt builds a fresh format. The helper's result says whether another attempt
            // with a higher reconfigureAttempt is possible: attempt 0 fails and returns true, so
            // attempt 1 runs; once a failing attempt returns false, the loop gives up.
            if (tryConfigureDecoder(mediaCodecInfo.getName(), format)) {
                break;
            }
            else {
                if(!needsReconfigure) {
                    Logger.logFormatted(new Object[]{codecName}, "[RealTimeSurfaceHardwareVideoDecoder]: Could not create media decoder {}, use software decoder as fallback");
                    // releaseInternal returns at once here because running is still false.
                    // release() still clears the callback, frame infos and listener before the
                    // software fallback is reported.
                    release();
                    return VideoCodecStatus.FALLBACK_SOFTWARE;
                }

                reconfigureAttempt++;
            }
        }

        //configuration succeeded
        running = true;
        // running is set before the thread starts, so its loop does not exit at once.
        outputThread = createOutputThread();
        outputThread.start();

        Logging.d(TAG, "initDecodeInternal done");
        return VideoCodecStatus.OK;
    }

    /**
     * Joins the given thread, retrying on interruption until the timeout has elapsed.
     * Restores the interrupt flag if the wait was interrupted.
     */
    public static boolean joinUninterruptibly(Thread thread, long timeoutMs) {
        long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;

        // A timeout of zero or less skips joining and only reports whether the thread is alive.
        while(timeRemainingMs > 0L) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                long elapsedTimeMs = SystemClock.elapsedRealtime() - startTimeMs;
                // With a 5000 ms timeout and an interrupt after 1200 ms, the join resumes with
                // 3800 ms. The loop ends when a join returns or the time is used up.
                timeRemainingMs = timeoutMs - elapsedTimeMs;
            }
        }

        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }

        // True only if the thread has finished. A join that returns at the timeout leaves the
        // thread alive and yields false.
        return !thread.isAlive();
    }


    /**
     * Only decode calls this, when a frame's size differs from the stored one. If the release
     * fails, its status is returned and no new codec is started.
     */
    private VideoCodecStatus reinitDecode(int newWidth, int newHeight) {
        decoderThreadChecker.checkIsOnValidThread();
        VideoCodecStatus status = releaseInternal();
        if (status != VideoCodecStatus.OK) {
            return status;
        }
        // Infos of frames queued to the old codec are dropped so they are not paired with the new
        // codec's output.
        frameInfos.clear();
        return initDecodeInternal(newWidth, newHeight);
    }

    private void releaseCodecOnOutputThread() {
        outputThreadChecker.checkIsOnValidThread();
        Logging.d(TAG, "Releasing MediaCodec on output thread");
        try {
            // stop and release are tried separately, so a failing stop still lets release run.
            // Only a release failure is passed back to releaseInternal.
            codec.stop();
        } catch (Exception e) {
            Logging.e(TAG, "Media decoder stop failed", e);
        }
        try {
            codec.release();
        } catch (Exception e) {
            Logging.e(TAG, "Media decoder release failed", e);
            // Propagate exceptions caught during release back to the main thread.
            shutdownException = e;
        }
        Logging.d(TAG, "Release on output thread done");
    }

    private VideoCodecStatus releaseInternal() {
        // With no running output thread there is nothing to stop, and codec and outputThread are
        // left as they are.
        if (!running) {
            Logging.d(TAG, "release: Decoder is not running.");
            return VideoCodecStatus.OK;
        }
        try {
            // The outputThread actually stops and releases the codec once running is false.
            running = false;
            // Once running is false, the output thread leaves its loop within about one 100 ms
            // output wait and releases the codec. This waits up to 5000 ms for that.
            if (!joinUninterruptibly(outputThread, MEDIA_CODEC_RELEASE_TIMEOUT_MS)) {
                // Log an exception to capture the stack trace and turn it into a TIMEOUT error.
                Logging.e(
                        TAG,
                        "Media decoder release timeout",
                        new RuntimeException());
                return VideoCodecStatus.TIMEOUT;
            }
            if (shutdownException != null) {
                // Log the exception and turn it into an error.
                Logging.e(
                        TAG,
                        "Media decoder release error",
                        new RuntimeException(shutdownException));
                shutdownException = null;
                return VideoCodecStatus.ERROR;
            }
        } finally {
            // Cleared even after a timeout or error, so a later initDecodeInternal can start a new
            // codec.
            codec = null;
            outputThread = null;
        }
        return VideoCodecStatus.OK;
    }

    /**
     * On any exception the partly set-up codec is released and the field is set to null, so the
     * codec field never holds a codec that failed to configure or start.
     */
    private boolean tryConfigureDecoder(String name, MediaFormat format)
    {
        try {
            codec = MediaCodec.createByCodecName(name);
            // Passing the surface makes the codec render output buffers to it; no crypto object or
            // flags are used.
            codec.configure(format, surface, null, 0);

            try {
                Logging.d(TAG, "Video decoder input format: " + codec.getInputFormat());
            } catch (Exception e) {}

            // Scale the output to fit the surface
            codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT);

            codec.start();

        }
        catch (Exception e)
        {
            if(codec != null) {
                try {
                    codec.release();
                    codec = null;
                } catch (Exception ignored) {
                }
            }
            return false;
        }

        return true;
    }

    /**
     * Replaces any earlier listener. The output thread reads the field once per rendered frame,
     * and release clears it.
     */
    public void addRenderedFrameListener(RenderedFrameInfoListener renderedFrameInfoListener) {
        this.renderedFrameInfoListener = renderedFrameInfoListener;
    }

    /**
     * Declared final and kept as the interface default.
     */
    @Override
    public final long createNativeVideoDecoder() {
        return VideoDecoder.super.createNativeVideoDecoder();
    }

    @Override
    public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
        decoderThreadChecker.checkIsOnValidThread();
        // Both are set only after a successful initDecode. A failed or released decoder has a null
        // codec and returns UNINITIALIZED.
        if (codec == null || this.callback == null) {
            Logging.d(TAG, "decode uninitalized, codec: " + (codec != null) + ", callback: " + this.callback);
            return VideoCodecStatus.UNINITIALIZED;
        }

        ByteBuffer jobBuffer = frame.buffer;

        if (jobBuffer == null) {
            Logging.e(TAG, "decode() - no input data");
            return VideoCodecStatus.ERR_PARAMETER;
        }

        // The size is read here because put below moves the source buffer's position to its limit.
        int size = jobBuffer.remaining();
        if (size == 0) {
            Logging.e(TAG, "decode() - input buffer empty");
            return VideoCodecStatus.ERR_PARAMETER;
        }

        int currentWidth;
        int currentHeight;

        // Load dimensions from shared memory under the dimension lock.
        synchronized (dimensionLock) {
            currentWidth = this.width;
            currentHeight = this.height;
        }

        // Check if the resolution changed and reset the codec if necessary
        if (frame.encodedWidth * frame.encodedHeight > 0 && (frame.encodedWidth != currentWidth || frame.encodedHeight != currentHeight)) {
            // Only frames that carry a non-zero size trigger this. A stored 1280x720 and a
            // 1920x1080 frame rebuild the codec, which also sets keyFrameRequired again.
            VideoCodecStatus status = reinitDecode(frame.encodedWidth, frame.encodedHeight);
            if (status != VideoCodecStatus.OK) {
                return status;
            }
        }

        // Delta frames return NO_OUTPUT until a key frame arrives, because a freshly started codec
        // has no reference picture to decode them against.
        if (keyFrameRequired && frame.frameType != EncodedImage.FrameType.VideoFrameKey) {
            Logging.e(TAG, "decode() - key frame required first");
            return VideoCodecStatus.NO_OUTPUT;
        }

        // Queue up a new encoded input buffer
        int index;
        try {
            // Blocks the decode thread for up to 500 ms. A negative index means no input buffer
            // became free in that time.
            index = codec.dequeueInputBuffer(DEQUEUE_INPUT_TIMEOUT_US);
        } catch (IllegalStateException e) {
            Logging.e(TAG, "dequeueInputBuffer failed", e);
            return VideoCodecStatus.ERROR;
        }

        if (index < 0) {
            Logging.e(TAG, "decode() - no HW buffers available; decoder falling behind");
            return VideoCodecStatus.ERROR;
        }

        ByteBuffer buffer;
        try {
            buffer = codec.getInputBuffer(index);
        } catch (Exception e) {
            Logging.e(TAG, "getInputBuffer failed", e);
            return VideoCodecStatus.ERROR;
        }

        if (buffer == null){
            Logging.e(TAG, "decode() - HW buffer too small");
            return VideoCodecStatus.ERROR;
        }

        buffer.put(jobBuffer);

        // The info is queued before queueInputBuffer, so the output thread finds it when the
        // matching output appears. If queueing fails, the catch below removes it again with
        // pollLast.
        frameInfos.offer(new FrameInfo(
                SystemClock.elapsedRealtime(),
                frame.rtpTimestamp,
                frame.captureTimeMs,
                frame.rotation));

        try {
            // captureTimeNs, converted to microseconds, becomes the codec's presentation time and
            // comes back in BufferInfo.presentationTimeUs.
            final long presentationTimestampUs = TimeUnit.NANOSECONDS.toMicros(frame.captureTimeNs);
            codec.queueInputBuffer(
                index,
                0, /* offset */
                size,
                presentationTimestampUs,
                0 /* flags */
            );
        } catch (IllegalStateException e) {
            Logging.e(TAG, "queueInputBuffer failed", e);
            // IllegalStateException thrown when the codec is in the wrong state.
            frameInfos.pollLast();
            return VideoCodecStatus.ERROR;
        }

        // Notify once the first key frame has been queued
        if(keyFrameRequired) {
            // The renderer event fires when the first key frame is queued, not when it is shown,
            // and fires again after each reinitialisation.
            keyFrameRequired = false;
            if(this.simpleRendererEvents != null)
            this.simpleRendererEvents.onFirstFrameRendered();
        }

        return VideoCodecStatus.OK;
    }

    @Override
    public String getImplementationName() {
        return codecName;
    }

    @Override
    public VideoCodecStatus initDecode(Settings settings, Callback callback) {
        // The checker binds to the calling thread, which must then be the one that calls decode.
        this.decoderThreadChecker = new ThreadUtils.ThreadChecker();
        this.callback = callback;

        return initDecodeInternal(settings.width, settings.height);
    }

    @Override
    public void onFrame(VideoFrame videoFrame) {
        final long presentationTimestampNs;
        final Integer decodeTimeMs;

        // Atomically obtain the metadata and reset the state for the next frame.
        synchronized (renderedTextureMetadataLock) {
            // Each onFrame call must follow a render by the output thread; two calls with no
            // render in between throw.
            if (!renderedTextureMetadata.isInitialised) {
                throw new IllegalStateException("Rendered texture metadata was not initialised in onTextureFrameAvailable.");
            }

            // Converts microseconds to nanoseconds, so 16666 us becomes 16666000 ns.
            presentationTimestampNs = this.renderedTextureMetadata.presentationTimestampUs * 1000;
            decodeTimeMs = this.renderedTextureMetadata.decodeTimeMs;
            this.renderedTextureMetadata.isInitialised = false;
        }

        // The buffer and rotation are reused, and only the timestamp is replaced by the rendered
        // buffer's.
        final VideoFrame frame = new VideoFrame(videoFrame.getBuffer(), videoFrame.getRotation(), presentationTimestampNs);
        callback.onDecodedFrame(frame, decodeTimeMs, null);
    }

    @Override
    public VideoCodecStatus release() {
        Logging.d(TAG, "release");
        // Returns the status of stopping the codec, but the callback, frame infos and listener are
        // cleared whatever that status is.
        VideoCodecStatus status = releaseInternal();

        // Reset the texture metadata under its lock.
        synchronized (this.renderedTextureMetadataLock) {
            this.renderedTextureMetadata.isInitialised = false;
        }

        callback = null;
        frameInfos.clear();
        this.renderedFrameInfoListener = null;

        return status;
    }

    /**
     * Per-frame record that decode creates and that is matched to an output buffer by queue order.
     */
    public static class FrameInfo {
        /**
         * elapsedRealtime at the moment the frame was queued. The output thread subtracts it from
         * its own clock reading to get the decode time.
         */
        final long decodeStartTimeMs;
        final long rtpTimestampMs;
        final long captureTimeMs;
        final int rotation;

        public FrameInfo(long decodeStartTimeMs, long rtpTimestampMs, long captureTimeMs, int rotation) {
            this.decodeStartTimeMs = decodeStartTimeMs;
            this.rtpTimestampMs = rtpTimestampMs;
            this.captureTimeMs = captureTimeMs;
            this.rotation = rotation;
        }
    }

    /**
     * Hands the data for the most recently rendered buffer from the output thread to onFrame.
     */
    public static class DecodedTextureMetadata {
        long presentationTimestampUs;
        Integer decodeTimeMs;
        /**
         * The output thread sets this after a render, and onFrame and release clear it.
         */
        volatile boolean isInitialised;

        public DecodedTextureMetadata(long presentationTimestampUs, Integer decodeTimeMs) {
            this.presentationTimestampUs = presentationTimestampUs;
            this.decodeTimeMs = decodeTimeMs;
            isInitialised = false;
        }
    }
}
