/*
 * Gives integer-packing helpers and a signed scalar multiplication that subclasses back with their
 * own unsigned multiply. toFixedWords splits a non-negative integer into 32-bit words, least
 * significant first, and encodeLimbs can repack those words into 30-bit limbs. writeIntBigEndian
 * stores an int as four bytes.
 */
package app.ec;

import android.view.View;

import org.bouncycastle.math.ec.ECPoint;

import java.math.BigInteger;

public abstract class ECCurveBase
{
    // Packs 32-bit words into 30-bit limbs
    public static void encodeLimbs(int bits, int[] words, int[] limbs)
    {
        // word holds bits that are loaded but not yet emitted, and bitsInWord counts them. One
        // 32-bit load per limb is always enough, because 32 is more than 30.
        long word = 0L;
        int bitsInWord = 0;
        int wordPos = 0;
        // For bits = 256 the loop emits nine limbs. The first pass loads word 0, emits its low 30
        // bits and keeps 2. The second loads word 1 above those 2 bits. words needs ceil(bits/32)
        // entries and limbs needs ceil(bits/30).
        for (int limbPos = 0; 0 < bits; bits -= 30)
        {
            int limbBits = Math.min(30, bits);
            if (bitsInWord < limbBits)
            {
                word |= (((long)words[wordPos] & 0xffffffffL) << bitsInWord);
                bitsInWord += 32;
                ++wordPos;
            }
            limbs[limbPos++] = (int)word & 0x3fffffff;
            word >>>= 30;
            bitsInWord -= 30;
        }
    }

    public static int[] toFixedWords(int bits, BigInteger bi)
    {
        if ((bi.signum() < 0) || (bi.bitLength() > bits)) {
            throw new IllegalArgumentException();
        }
        // nw is ceil(bits/32), for example 8 words for 256 bits. intValue takes the low 32 bits at
        // each step.
        int nw = (bits + 31) >> 5;
        int[] w = new int[nw];
        for (int i = 0; i < nw; i++)
        {
            w[i] = bi.intValue();
            bi = bi.shiftRight(32);
        }
        return w;
    }

    public static void writeIntBigEndian(byte[] bs, int a, int bOff)
    {
        // Writes the most significant byte first, into bs[bOff] through bs[bOff + 3].
        bs[bOff] = ((byte)(a >>> 24));
        bOff++;
        bs[bOff] = ((byte)(a >>> 16));
        bOff++;
        bs[bOff] = ((byte)(a >>> 8));
        bOff++;
        bs[bOff] = ((byte)a);
    }

    /**
     * A zero scalar, or the point at infinity, returns the curve's infinity without multiplying.
     * A negative k is multiplied by |k| and then negated. An invalid result throws instead of
     * being returned.
     */
    public ECPoint multiplyPoint(ECPoint p, BigInteger k)
    {
        int sign= k.signum();
        if ((sign == 0) || (p.isInfinity())) {
            return p.getCurve().getInfinity();
        }
        ECPoint q = multiply(p, k.abs());
        if (sign <= 0) {
            q = q.negate();
        }
        if (!q.isValid()) {
            throw new IllegalStateException("Invalid result");
        }
        return q;
    }

    public abstract int getFieldBits();

    public abstract ECPoint getPoint(int i);

    public abstract boolean isSupported();

    public abstract ECPoint multiply(ECPoint p, BigInteger k);

    public abstract View createView(int windowSize);
}
