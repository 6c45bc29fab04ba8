/*
 * Supplies WebRTC with hardware decoders backed by an Android MediaCodec, which
 * StreamingMediaCodecHelper picks and an optional predicate filters. The constructor used decides
 * the output path. With an EGL context, createDecoder builds a RealTimeOpenGlHardwareVideoDecoder;
 * with a SurfaceView, it builds a RealTimeSurfaceHardwareVideoDecoder bound to the view's surface.
 * getSupportedCodecs and createDecoder both look up the codec through findCodecForType. Each new
 * decoder is given the frame-timing listener, which the factory holds only weakly.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

import settings.StreamSettings;

import android.media.MediaCodecInfo;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.webrtc.EglBase;
import org.webrtc.MediaCodecUtils;
import org.webrtc.Predicate;
import org.webrtc.RendererCommon;
import org.webrtc.VideoCodecInfo;
import org.webrtc.VideoCodecMimeType;
import org.webrtc.VideoDecoder;
import org.webrtc.VideoDecoderFactory;

public class RealTimeMediaCodecVideoDecoderFactory implements VideoDecoderFactory {
    /**
     * The SurfaceView constructor sets this and nulls sharedContext, and the EGL constructor does
     * the reverse. createDecoder picks the rendering path by testing this field for null.
     */
    @Nullable
    private final SurfaceView surfaceView;
    @Nullable
    private final EglBase.Context sharedContext;
    @Nullable
    private final Predicate<MediaCodecInfo> codecAllowedPredicate;
    /**
     * Held weakly, so the factory does not keep the listener alive.
     */
    private final WeakReference<RenderedFrameInfoListener> weakRenderedFrameInfoListener;
    private final StreamSettings settings;
    /**
     * Only the SurfaceView constructor sets this, and it is passed on to the surface decoder.
     */
    private final @Nullable RendererCommon.SimpleRendererEvents simpleRendererEvents;

    /**
     * Creates a new RealTimeMediaCodecVideoDecoderFactory that delivers decoded frames to an OpenGL texture.
     *
     * @param sharedContext         EGL context for the texture of a surface view.
     * @param codecAllowedPredicate Predicate to filter codecs. If null all codecs are allowed.
     * @param renderedFrameInfoListener Listener to be notified about the timing of a rendered frame.
     */
    public RealTimeMediaCodecVideoDecoderFactory(@Nullable EglBase.Context sharedContext, @Nullable Predicate<MediaCodecInfo> codecAllowedPredicate, RenderedFrameInfoListener renderedFrameInfoListener, StreamSettings settings) {
        this.sharedContext = sharedContext;
        this.surfaceView = null;
        this.codecAllowedPredicate = codecAllowedPredicate;
        weakRenderedFrameInfoListener = new WeakReference<>(renderedFrameInfoListener);
        this.settings = settings;
        this.simpleRendererEvents = null;
    }

    /**
     * Creates a new RealTimeMediaCodecVideoDecoderFactory that delivers decoded frames directly to the given SurfaceView.
     *
     * @param codecAllowedPredicate     Predicate to filter codecs. If null all codecs are allowed.
     * @param renderedFrameInfoListener Listener to be notified about the timing of a rendered frame.
     * @param videoCodecInfo            Stream settings for the decoder.
     */
    public RealTimeMediaCodecVideoDecoderFactory(@NonNull SurfaceView surfaceView, @Nullable Predicate<MediaCodecInfo> codecAllowedPredicate, RenderedFrameInfoListener renderedFrameInfoListener, StreamSettings videoCodecInfo, @Nullable RendererCommon.SimpleRendererEvents simpleRendererEvents) {
        this.surfaceView = surfaceView;
        this.sharedContext = null;
        this.codecAllowedPredicate = codecAllowedPredicate;
        this.weakRenderedFrameInfoListener = new WeakReference<>(renderedFrameInfoListener);
        this.settings = videoCodecInfo;
        this.simpleRendererEvents = simpleRendererEvents;
    }

    /**
     * Returns the decoder picked by findMediaCodecInfo only if the predicate accepts it. A
     * rejected pick yields null; no other decoder is tried.
     */
    @Nullable
    private MediaCodecInfo findCodecForType(VideoCodecMimeType type) {
        MediaCodecInfo info = findMediaCodecInfo(type);
        return info != null && isCodecAllowed(info) ? info : null;
    }

    private MediaCodecInfo findMediaCodecInfo(VideoCodecMimeType type)
    {
        // Prefers a decoder that the helper rates as probably safe for the H.264 High profile, and
        // otherwise takes the first decoder for the MIME type. Null means neither lookup found
        // one.
        MediaCodecInfo codecInfo = StreamingMediaCodecHelper.findProbableSafeDecoder(type.mimeType(), MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        if(codecInfo == null)
            codecInfo = StreamingMediaCodecHelper.findFirstDecoder(type.mimeType());

        return codecInfo;
    }

    /**
     * A null predicate allows every codec.
     */
    private boolean isCodecAllowed(MediaCodecInfo info) {
        if (codecAllowedPredicate == null) {
            return true;
        }
        return codecAllowedPredicate.test(info);
    }

    private boolean isH264HighProfileSupported(MediaCodecInfo info) {
            return StreamingMediaCodecHelper.doesH264DecoderSupportProfile(info, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
    }

    @Nullable
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
        VideoCodecMimeType type = VideoCodecMimeType.fromSdpCodecName(codecInfo.name);
        MediaCodecInfo info = findCodecForType(type);

        // Returning null lets a wrapping factory such as CustomVideoDecoderFactory fall back to
        // its software decoder.
        if (info == null) {
            // No hardware support for this type.
            return null;
        }

        MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type.mimeType());

        VideoDecoder decoder;

        if(this.surfaceView == null) {
            // selectColorFormat yields null when none of WebRTC's decoder color formats appears in
            // the codec's capabilities, and -1 is passed on in that case.
            Integer surfaceColorFormat = MediaCodecUtils.selectColorFormat(MediaCodecUtils.DECODER_COLOR_FORMATS, capabilities);
            int colorFormat = surfaceColorFormat == null ? -1 : surfaceColorFormat.intValue();
            RealTimeOpenGlHardwareVideoDecoder glDecoder = new RealTimeOpenGlHardwareVideoDecoder(
                    info.getName(),
                    type,
                    info,
                    colorFormat,
                    settings,
                    sharedContext
            );

            decoder = glDecoder;

            // The weak reference is read once per decoder. If the listener has already been
            // collected, the decoder receives null.
            glDecoder.addRenderedFrameListener(weakRenderedFrameInfoListener.get());
        }
        else
        {
            // The Surface is taken from the view's holder when the decoder is created, so the
            // decoder stays bound to the surface present at that time.
            RealTimeSurfaceHardwareVideoDecoder surfaceDecoder = new RealTimeSurfaceHardwareVideoDecoder(
                    info.getName(),
                    type,
                    info,
                    settings,
                    surfaceView.getHolder().getSurface(),
                    simpleRendererEvents
            );

            decoder = surfaceDecoder;
            surfaceDecoder.addRenderedFrameListener(weakRenderedFrameInfoListener.get());
        }

        return decoder;
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        ArrayList<VideoCodecInfo> supportedCodecInfos = new ArrayList<VideoCodecInfo>();
        // Generate a list of supported codecs in order of preference:
        // H.264 only
        for (VideoCodecMimeType type : new VideoCodecMimeType[]{VideoCodecMimeType.H264}) {
            // Only H.264 is listed. A decoder with High profile support gets two entries with the
            // same name, the High profile properties first so they come earlier in the preference
            // order. So a High-capable decoder yields [H264 high, H264], and any other decoder
            // yields just [H264].
            MediaCodecInfo codec = findCodecForType(type);
            if (codec != null) {
                String name = type.toSdpCodecName();

                if(isH264HighProfileSupported(codec))
                    supportedCodecInfos.add(new VideoCodecInfo(name, MediaCodecUtils.getCodecProperties(type, true, settings.codecPropertiesOption)));
                supportedCodecInfos.add(new VideoCodecInfo(name, MediaCodecUtils.getCodecProperties(type, false, settings.codecPropertiesOption)));
            }
        }

        // The array is empty when no allowed H.264 decoder exists.
        return supportedCodecInfos.toArray(new VideoCodecInfo[0]);
    }
}
