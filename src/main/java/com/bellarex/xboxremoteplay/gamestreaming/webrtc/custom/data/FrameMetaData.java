/*
 * Immutable record of one frame's key and four timestamps, each a long set once in the constructor
 * and read back through getters. Nothing checks that the timestamps are in order or non-negative,
 * so code that computes intervals between them gets whatever values were passed in.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.data;

public class FrameMetaData
{
    private final long serverDataKey;
    private final long firstFramePacketArrivalTimeMs;
    private final long frameSubmittedTimeMs;
    private final long frameDecodedTimeMs;
    private final long frameRenderedTimeMs;

    /**
     * All five parameters are longs, so swapping two timestamp arguments compiles without error
     * and silently mixes them up.
     */
    public FrameMetaData(long serverDataKey, long firstFramePacketArrivalTimeMs, long frameSubmittedTimeMs, long frameDecodedTimeMs, long frameRenderedTimeMs)
    {
        this.serverDataKey = serverDataKey;
        this.firstFramePacketArrivalTimeMs = firstFramePacketArrivalTimeMs;
        this.frameSubmittedTimeMs = frameSubmittedTimeMs;
        this.frameDecodedTimeMs = frameDecodedTimeMs;
        this.frameRenderedTimeMs = frameRenderedTimeMs;
    }

    public long getFirstFramePacketArrivalTimeMs()
    {
        return firstFramePacketArrivalTimeMs;
    }

    public long getFrameDecodedTimeMs()
    {
        return frameDecodedTimeMs;
    }

    public long getFrameRenderedTimeMs()
    {
        return frameRenderedTimeMs;
    }

    public long getFrameSubmittedTimeMs()
    {
        return frameSubmittedTimeMs;
    }

    public long getServerDataKey()
    {
        return serverDataKey;
    }

    /**
     * Lists all five fields by name, in the form FrameMetaData{serverDataKey=..., ...}.
     */
    @Override
    public String toString()
    {
        return "FrameMetaData{" +
                "serverDataKey=" + serverDataKey +
                ", firstFramePacketArrivalTimeMs=" + firstFramePacketArrivalTimeMs +
                ", frameSubmittedTimeMs=" + frameSubmittedTimeMs +
                ", frameDecodedTimeMs=" + frameDecodedTimeMs +
                ", frameRenderedTimeMs=" + frameRenderedTimeMs +
                '}';
    }
}
