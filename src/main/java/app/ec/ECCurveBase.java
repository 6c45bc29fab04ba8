package app.ec;

import android.view.View;

import c2.f_2;

import java.math.BigInteger;

public abstract class ECCurveBase
{
    // Packs 32-bit words into 30-bit limbs
    public static void encodeLimbs(int bits, int[] words, int[] limbs)
    {
        // Buffered bits carry over between limbs, and a new word is loaded only when fewer bits
        // remain than the limb needs. For bits = 256 this gives nine limbs, the last holding 16
        // bits, and reads eight words.
        long word = 0L;
        int bitsInWord = 0;
        int wordPos = 0;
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

    /**
     * Splits a non-negative value of at most bits bits into 32-bit words, lowest word first. For
     * example, 256 bits gives eight words.
     */
    public static int[] toFixedWords(int bits, BigInteger bi)
    {
        if ((bi.signum() < 0) || (bi.bitLength() > bits)) {
            throw new IllegalArgumentException();
        }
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
        bs[bOff] = ((byte)(a >>> 24));
        bOff++;
        bs[bOff] = ((byte)(a >>> 16));
        bOff++;
        bs[bOff] = ((byte)(a >>> 8));
        bOff++;
        bs[bOff] = ((byte)a);
    }

    /**
     * A zero scalar, or p.h(), returns p.a.i() without multiplying. A negative k is multiplied by
     * |k| and then passed through j(). A result that fails q.g(false, false) throws instead of
     * being returned.
     */
    public f_2 multiplyPoint(f_2 p, BigInteger k)
    {
        int sign= k.signum();
        if ((sign == 0) || (p.h())) {
            return p.a.i();
        }
        f_2 q = multiply(p, k.abs());
        if (sign <= 0) {
            q = q.j();
        }
        if (!q.g(false, false)) {
            throw new IllegalStateException("Invalid result");
        }
        return q;
    }

    public abstract int getFieldBits();

    public abstract f_2 getPoint(int i);

    public abstract boolean isSupported();

    public abstract f_2 multiply(f_2 p, BigInteger k);

    public abstract View createView(int windowSize);
}
