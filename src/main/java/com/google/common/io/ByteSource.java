/*
 * Defines byte-source variants whose toString describes their contents. ByteArrayByteSource
 * encodes its bytes as hexadecimal through the BASE16 encoding's lookup table and wraps the text
 * in ByteSource.wrap(...). EmptyByteSource, backed by a zero-length array, reports a fixed text
 * instead.
 */
package com.google.common.io;

import app.math.MathUtil;

import com.google.common.annotations.GwtIncompatible;
import com.google.common.base.Ascii;
import com.google.common.base.Preconditions;
import com.google.common.math.IntMath;

import java.io.IOException;
import java.math.RoundingMode;

@ElementTypesAreNonnullByDefault
@GwtIncompatible
public abstract class ByteSource {

    public static final class EmptyByteSource extends ByteArrayByteSource {

        static {
            new EmptyByteSource();
        }

        public EmptyByteSource() {
            super(new byte[0]);
        }

        @Override
        public final String toString() {
            return "ByteSource.empty()";
        }
    }

    public static class ByteArrayByteSource extends ByteSource {

        /**
         * The shown constructor always sets offset 0 and length to the whole array, so the view
         * covers every byte.
         */
        public final byte[] bytes;
        public final int offset;
        public final int length;

        public ByteArrayByteSource(byte[] bytes) {
            this.bytes = bytes;
            this.offset = 0;
            this.length = bytes.length;
        }

        @Override
        public String toString() {
            BaseEncoding encoding = BaseEncoding.BASE16;
            int end = this.offset + this.length;
            // Throws IndexOutOfBoundsException unless 0 ≤ offset ≤ end ≤ bytes.length.
            Preconditions.checkPositionIndexes(this.offset, end, this.bytes.length);
            BaseEncoding.Alphabet alphabet = ((BaseEncoding.StandardBaseEncoding) encoding).alphabet;
            int charsPerChunk = alphabet.charsPerChunk;
            // Capacity is the chunk count rounded up times characters per chunk; for example 5
            // bytes with 3 bytes and 4 characters per chunk gives ceil(5/3) = 2 chunks, so 8
            // characters.
            int maxEncodedSize = IntMath.divide(this.length, alphabet.bytesPerChunk, RoundingMode.CEILING) * charsPerChunk;
            StringBuilder builder = new StringBuilder(maxEncodedSize);
            try {
                BaseEncoding.Base16Encoding base16 = (BaseEncoding.Base16Encoding) encoding;
                Preconditions.checkPositionIndexes(this.offset, end, this.bytes.length);
                Appendable out = builder;
                for (int index = 0; index < this.length; index++) {
                    // Masking with 0xff turns a negative byte into 0 to 255 so it can index the
                    // table.
                    int value = this.bytes[this.offset + index] & 0xff;
                    char[] table = base16.encoding;
                    // each byte is written as two characters taken from the lookup table
                    out.append(table[value]);
                    // OR-ing in 0x100 selects the second half of the table for the second
                    // character of the same byte.
                    out.append(table[value | 0x100]);
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            String hex = Ascii.b(builder.toString());
            return MathUtil.join(MathUtil.lengthPlus(hex, 17), "ByteSource.wrap(", hex, ")");
        }
    }

    public final class SlicedByteSource extends ByteSource {

        @Override
        public final String toString() {
            throw null;
        }
    }

    public class AsCharSource extends CharSource {

        @Override
        public final String toString() {
            throw null;
        }
    }

    public static final class ConcatenatedByteSource extends ByteSource {

        @Override
        public final String toString() {
            String sources = String.valueOf((Object) null);
            return MathUtil.sizedString(sources.length() + 19, "ByteSource.concat(" + sources + ")");
        }
    }
}
