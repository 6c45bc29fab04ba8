package app.auth;

import X1.c_2;

import a2.e_2;
import a2.h_2;
import a2.i_2;

import android.util.Base64;

import app.security.SecureRandomHolder;

import c2.f_2;
import c2.g_2;

import j.l_2;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one key pair, created once per process at class load. The JWK and every request signature
 * use it.
 */
public final class ES256Signer
{
    public static final l_2 keyPair;

    static
    {
        SecureRandom secureRandom = SecureRandomHolder.random;
        U1.f_2 curveName = (U1.f_2) W1.a_2.a.get(f2.f_2.b("secp256r1"));
        X1.b_2 curveParams = null;
        if (curveName != null) {
            c_2 curveParamsHolder = (c_2) W1.a_2.b.get(curveName);
            if (curveParamsHolder != null)
            {
                synchronized (curveParamsHolder)
                {
                    // Built lazily under the holder's lock, so the parameters are created only
                    // once.
                    if (curveParamsHolder.a == null) {
                        curveParamsHolder.a = curveParamsHolder.a();
                    }
                    curveParams = curveParamsHolder.a;
                }
            }
        }
        e_2 ecDomainParameters = new e_2(curveParams.h, curveParams.i.e(), curveParams.j);
        SecureRandom random = SecureRandomHolder.random;

        BigInteger numBits = ecDomainParameters.g;
        numBits.bitLength();

        SecureRandom rnd = random;
        if (random == null) {
            rnd = Y1.b_2.a();
        }
        else {
            ThreadLocal threadLocal = Y1.b_2.a;
        }
        BigInteger n = ecDomainParameters.g;
        int qBitLength = n.bitLength();
        // Minimum weight is a quarter of the order's bit length, which is 64 for a 256-bit n.
        int minWeight = qBitLength >>> 2;
        BigInteger d;
        for (; ; )
        {
            d = f2.b_2.a(qBitLength, rnd);
            // reject keys outside [1, n) or with a too low NAF weight
            if ((d.compareTo(c2.a_2.b) < 0) || (d.compareTo(n) >= 0)
                    || ((d.signum() == 0 ? 0 : d.shiftLeft(1).add(d).xor(d).bitCount()) < minWeight)) {
                continue;
            }
            break;
        }
        f_2 q = new g_2().multiplyPoint(ecDomainParameters.f, d);
        h_2 publicKey = new h_2(q, ecDomainParameters);
        keyPair = new l_2(publicKey, new a2.g_2(d, ecDomainParameters));
    }

    public static JSONObject getPublicJwk() throws JSONException
    {
        h_2 keyParams = (h_2) keyPair.e;
        f_2 q = keyParams.c;

        q.b();
        BigInteger x = q.b.s();
        byte[] xBytes = x.toByteArray();
        // toByteArray adds a zero byte when the top bit is set, and it is removed here. Shorter
        // values are not left-padded, so a coordinate can encode to fewer than 32 bytes.
        if (xBytes[0] == 0) {
            byte[] tmp = new byte[xBytes.length - 1];
            System.arraycopy(xBytes, 1, tmp, 0, tmp.length);
            xBytes = tmp;
        }
        q.b();
        BigInteger y = q.e().s();
        byte[] yBytes = y.toByteArray();
        if (yBytes[0] == 0) {
            byte[] tmp = new byte[yBytes.length - 1];
            System.arraycopy(yBytes, 1, tmp, 0, tmp.length);
            yBytes = tmp;
        }

        return new JSONObject()
                .put("alg","ES256")
                .put("crv", "P-256")
                .put("kty", "EC")
                .put("use", "sig")
                .put("x", new String(Base64.encode(xBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)))
                .put("y", new String(Base64.encode(yBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
    }

    /**
     * The timestamp is taken once, so the signed copy and the returned copy are identical.
     */
    public static byte[] signRequest(String endpoint, String body)
    {
        // Windows file time: 100 ns ticks since 1601
        long timestamp = ((System.currentTimeMillis() + 11644473600000L) * 10000L);
        // Most significant byte first, which is eight bytes in total.
        byte[] timestampBytes = {
                (byte) (int) (timestamp >> 56),
                (byte) (int) (timestamp >> 48),
                (byte) (int) (timestamp >> 40),
                (byte) (int) (timestamp >> 32),
                (byte) (int) (timestamp >> 24),
                (byte) (int) ((timestamp & 0x00ff0000) >> 16),
                (byte) (int) ((timestamp & 0x0000ff00) >> 8),
                (byte) (int) (timestamp & 0X000000ff)
        };

        // signed data: version, timestamp, method, path, authorization and body, each followed by a zero byte
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] null1q = new byte[]{0};
        byte[] versionBytes = D1.a_2.M();
        // Only the first four version bytes are signed, while merge[0] copies the whole array.
        output.write(versionBytes, 0, 4);
        output.write(null1q, 0, null1q.length);
        output.write(timestampBytes, 0, timestampBytes.length);
        output.write(null1q, 0, null1q.length);
        String bruh = "POST".toUpperCase(Locale.ROOT);

        Charset charUtf8  = StandardCharsets.UTF_8;
        byte[] method = bruh.getBytes(charUtf8);
        output.write(method, 0, method.length);
        output.write(null1q, 0, null1q.length);
        byte[] path = endpoint.getBytes(charUtf8);
        output.write(path, 0, path.length);
        output.write(null1q, 0, null1q.length);
        // Authorization is signed as an empty field, leaving just its zero terminator.
        byte[] authorization = "".getBytes(charUtf8);
        output.write(authorization, 0, authorization.length);
        output.write(null1q, 0, null1q.length);
        byte[] payload = body.getBytes(charUtf8);
        output.write(payload, 0, payload.length);
        output.write(null1q, 0, null1q.length);

        byte[] sigData = output.toByteArray();
        a2.a_2 privateKey = ((a2.a_2) keyPair.f);

        //sign request
        b2.a_2 signer = new b2.a_2();
        Z1.b_2 digest = new Z1.b_2();
        a2.a_2 key;
        if (((Object) privateKey) instanceof i_2) {
            key = null;
        }
        else {
            key = privateKey;
        }

        if (!key.a) {
            throw new IllegalArgumentException("Signing Requires Private Key.");
        }

        digest.e();

        signer.c(privateKey);
        digest.g(sigData, 0, sigData.length);
        // ES256 signs a 32-byte digest of sigData.
        byte[] tmpHash = new byte[32];
        digest.l( 0, tmpHash);

        BigInteger[] rs = signer.a(tmpHash);

        int size;
        byte[] signature;
        try {
            BigInteger n = signer.b();

            // r and s each get a fixed width of ceil(bitLength/8) bytes of the order n. For a
            // 256-bit n that is 32 bytes each, so the signature is 64 bytes, r first.
            size = (n.equals(f2.b_2.a) ? 1 : ((n.bitLength() + 7) / 8));
            signature = new byte[size * 2];

            D1.a_2.t(n, rs[0], signature, 0, size);
            D1.a_2.t(n, rs[1], signature, size, size);
        }
        catch (Exception e) {
            throw new IllegalStateException("unable to encode signature");
        }
        // The result is version bytes, then the 8-byte timestamp, then r and s. With a 4-byte
        // version and a 256-bit order this is 76 bytes.
        byte[][] merge = new byte[3][];

        merge[0] = D1.a_2.M();
        merge[1] = timestampBytes;
        merge[2] = signature;

        size = 0;
        for (int i = 0; i != 3; i++) {
            size += merge[i].length;
        }

        byte[] rv = new byte[size];

        size = 0;
        for (int i = 0; i != 3; i++) {
            byte[] tmp = merge[i];
            System.arraycopy(tmp, 0, rv, size, tmp.length);
            size += tmp.length;
        }
        return rv;
    }
}
