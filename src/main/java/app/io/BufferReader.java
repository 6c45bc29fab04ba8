package app.io;

import net.evdelix.client.ByteUtil;

import java.nio.ByteBuffer;

public class BufferReader
{
    public ByteBuffer buffer;
    /**
     * length bounds offsets measured from this.offset, not absolute buffer positions.
     */
    public int length;

    public int offset;

    public int index;

    public BufferReader()
    {
        if (ByteUtil.sharedInstance == null) {
            ByteUtil.sharedInstance = new ByteUtil();
        }
    }

    // Reads the short at the given position after the start offset, or 0 past the end
    public final int readShort(int offset)
    {
        if(offset < length - 1)
            return this.buffer.getShort(this.offset + offset);

        return 0;
    }
}
