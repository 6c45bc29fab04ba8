/*
 * Chooses decoders from the platform's regular codec list and builds the low-latency format
 * options for each attempt. Each lookup reads a new codec list and skips encoders. A decoder
 * counts as hardware by isSoftwareOnly on API 29 and later, and by known software name prefixes
 * before that. setDecoderLowLatencyOptions is meant to be called with rising attempt numbers until
 * it returns false, as the OpenGL decoder's configure loop does.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import app.logging.Logger;

/**
 * Picks hardware decoders for the stream and the low-latency options tried on them.
 */
public class StreamingMediaCodecHelper {
    /**
     * Number of option variants setDecoderLowLatencyOptions tries: low latency with the highest
     * operating rate, low latency only, and none.
     */
    private static final int LOW_LATENCY_VARIANTS = 3;

    private static volatile String glRenderer = "";
    private static volatile boolean initialized;

    public static void initialize(Context context, String glRenderer) {
        // A null renderer is stored as an empty string.
        StreamingMediaCodecHelper.glRenderer = glRenderer == null ? "" : glRenderer;
        initialized = true;
        Logger.info(new Object[]{StreamingMediaCodecHelper.glRenderer}, "[StreamingMediaCodecHelper]: initialized, gl renderer {}");
    }

    private static MediaCodecInfo[] decoders() {
        // REGULAR_CODECS leaves out codecs suited only to special uses. The list is built again on
        // each call.
        return new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos();
    }

    private static boolean supportsType(MediaCodecInfo info, String mimeType) {
        // Encoders never match, and the type comparison ignores case.
        if (info.isEncoder()) {
            return false;
        }
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSoftwareDecoder(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase();
        // Before API 29, only names starting with these two prefixes count as software.
        return name.startsWith("omx.google.") || name.startsWith("c2.android.");
    }

    /**
     * The first hardware decoder of the type that supports the profile, or null.
     */
    public static MediaCodecInfo findProbableSafeDecoder(String mimeType, int profile) {
        // Returns the first match in the platform's list order.
        for (MediaCodecInfo info : decoders()) {
            if (!supportsType(info, mimeType) || isSoftwareDecoder(info)) {
                continue;
            }
            if (doesDecoderSupportProfile(info, mimeType, profile)) {
                return info;
            }
        }
        return null;
    }

    /**
     * The first decoder of the type, hardware ones before software ones, or null.
     */
    public static MediaCodecInfo findFirstDecoder(String mimeType) {
        MediaCodecInfo softwareDecoder = null;
        for (MediaCodecInfo info : decoders()) {
            if (!supportsType(info, mimeType)) {
                continue;
            }
            if (!isSoftwareDecoder(info)) {
                return info;
            }
            // The first software decoder is kept as a fallback while the scan goes on looking for
            // hardware.
            if (softwareDecoder == null) {
                softwareDecoder = info;
            }
        }
        return softwareDecoder;
    }

    public static boolean doesH264DecoderSupportProfile(MediaCodecInfo info, int profile) {
        return doesDecoderSupportProfile(info, MediaFormat.MIMETYPE_VIDEO_AVC, profile);
    }

    private static boolean doesDecoderSupportProfile(MediaCodecInfo info, String mimeType, int profile) {
        try {
            // Only the profile value is compared, so any level counts.
            for (MediaCodecInfo.CodecProfileLevel profileLevel : info.getCapabilitiesForType(mimeType).profileLevels) {
                if (profileLevel.profile == profile) {
                    return true;
                }
            }
        } catch (IllegalArgumentException e) {
            // getCapabilitiesForType throws for a type the codec does not support, which counts as
            // no support.
            Logger.warn(new Object[]{info.getName()}, "[StreamingMediaCodecHelper]: no capabilities for decoder {}");
        }
        return false;
    }

    public static boolean decoderSupportsAdaptivePlayback(MediaCodecInfo info, String mimeType) {
        try {
            // An unsupported type throws, and the result is then false.
            return info.getCapabilitiesForType(mimeType).isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Applies the low-latency options of the given attempt to the format. Returns true while a
     * further variant remains to be tried after this one.
     */
    public static boolean setDecoderLowLatencyOptions(String deviceModel, MediaFormat format, MediaCodecInfo info, int attempt) {
        // Attempt 0 sets KEY_LOW_LATENCY (API 30+) and KEY_OPERATING_RATE 32767 (API 23+) and
        // returns true. Attempt 1 sets low latency only and returns true. Attempt 2 sets nothing
        // and returns false.
        if (attempt < LOW_LATENCY_VARIANTS - 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            format.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        if (attempt == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            format.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE);
        }
        Logger.info(new Object[]{attempt, info.getName(), deviceModel}, "[StreamingMediaCodecHelper]: low latency option variant {} for decoder {} on {}");
        return attempt < LOW_LATENCY_VARIANTS - 1;
    }
}
