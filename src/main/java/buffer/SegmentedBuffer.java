package buffer;

/**
 * Bytes held in several segments; offsets holds each segment's cumulative end.
 */
public final class SegmentedBuffer {
    public final byte[][] segments;
    public final int[] offsets;

    public SegmentedBuffer(byte[][] segments, int[] offsets) {
        this.segments = segments;
        this.offsets = offsets;
    }
}
