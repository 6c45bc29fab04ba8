/*
 * Buffers bytes into 4-byte blocks, hands each full block to the subclass's processBlock, and
 * counts every byte written. finish pads the last block, passes the bit length to writeLength and
 * then calls emitDigest. finish does not clear the count or buffer, so call reset before reusing
 * an instance.
 */
package app.digest;

public abstract class BlockDigest {

    public final byte[] block = new byte[4];
    public int blockPos = 0;

    public long byteCount;

    public abstract void processBlock(int offset, byte[] input);

    public abstract void writeLength(long bitLength);

    public abstract void emitDigest();

    public void reset() {
        this.byteCount = 0L;
        this.blockPos = 0;

        for(int i = 0; i < this.block.length; ++i) {
            this.block[i] = 0;
        }

    }

    public final void finish() {
        // Taken before padding, because writeByte also increments byteCount for the padding bytes.
        long bitLength = this.byteCount << 3;

        // Pad with 0x80 followed by zeros until the current block is complete.
        byte padding = -128;
        // At least the 0x80 byte is written, so with blockPos already 0 padding fills a whole
        // extra block; after 6 bytes (blockPos 2) it writes 0x80 and one zero.
        do {
            this.writeByte(padding);
            padding = 0;
        } while (this.blockPos != 0);

        this.writeLength(bitLength);
        this.emitDigest();
    }


    public final void writeByte(byte value) {
        byte[] buffer = this.block;
        int pos = this.blockPos++;
        buffer[pos] = value;
        if (this.blockPos == this.block.length) {
            this.processBlock(0, this.block);
            this.blockPos = 0;
        }

        ++this.byteCount;
    }

    public final void write(byte[] input, int offset, int length) {
        int count = Math.max(0, length);
        int n = 0;
        if (this.blockPos != 0) {
            for (n = 0; n < count; ++n) {
                this.block[this.blockPos++] = input[n + offset];
                if (this.blockPos == 4) {
                    this.processBlock(0, this.block);
                    this.blockPos = 0;
                    // The break skips the loop's own increment, so n is bumped here to count the
                    // byte just copied.
                    n++;
                    break;
                }
            }
        }

        int start = n;
        n = count - n;
        // Rounds the remainder down to whole blocks: from blockPos 3 with length 10, one byte
        // completes the buffered block, 8 bytes go straight from input at positions 1 and 5, and
        // the last byte is buffered.
        int aligned = n & -4;

        int i;
        for (i = 0; i < aligned; i += 4) {
            int position = i + start;
            this.processBlock(offset + position, input);
        }

        for (i = aligned + start; i < count; ++i) {
            this.block[this.blockPos++] = input[i + offset];
        }

        this.byteCount += count;
    }

}
