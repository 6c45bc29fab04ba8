package app.io;

import D1.a_2;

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
        if (a_2.e == null) {
            a_2.e = new a_2();
        }
    }

    // Reads the short at the given position after the start offset, or 0 past the end
    public final int readShort(int offset)
    {
        if(offset < length)
            return this.buffer.getShort(this.offset + offset);

        return 0;
    }
}
