package settings;

/**
 * Stream parameters chosen by the streaming activities. width and height are the stream size the
 * message channel announces; codecPropertiesOption is the H.264 packetization mode advertised
 * for the decoders.
 */
public class StreamSettings {
    public final int width;
    public final int height;
    public final int videoBitrate;
    public final boolean remotePlayStatus;
    public final boolean verboseLogging;
    public final boolean useRealtimePriority;
    public final boolean stereoAudio;
    public final int codecPropertiesOption = 1;

    public StreamSettings(int width, int height, int videoBitrate, boolean remotePlayStatus, boolean verboseLogging, boolean useRealtimePriority, boolean stereoAudio) {
        this.width = width;
        this.height = height;
        this.videoBitrate = videoBitrate;
        this.remotePlayStatus = remotePlayStatus;
        this.verboseLogging = verboseLogging;
        this.useRealtimePriority = useRealtimePriority;
        this.stereoAudio = stereoAudio;
    }

    @Override
    public String toString() {
        return "StreamSettings{width=" + width + ", height=" + height + ", videoBitrate=" + videoBitrate + ", remotePlayStatus=" + remotePlayStatus
                + ", verboseLogging=" + verboseLogging + ", useRealtimePriority=" + useRealtimePriority + ", stereoAudio=" + stereoAudio + "}";
    }
}
