/*
 * Holds one P-256 ECDSA key pair, made when the class loads, and uses it to publish a public JWK
 * and to sign POST requests. The static block draws a private scalar from the shared secure random
 * source and derives the public point from it. getPublicJwk and signRequest both read that same
 * keyPair, so every new process gets a new key. signRequest joins version bytes, a timestamp, the
 * method, the path, an authorization field and the body, hashes the result with SHA-256 and signs
 * it. It returns the version bytes, the timestamp and the fixed-width r||s signature joined
 * together.
 */
package app.auth;

import android.util.Base64;

import app.security.SecureRandomHolder;

import net.evdelix.client.ByteUtil;

import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.CryptoServicesRegistrar;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECConstants;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.FixedPointCombMultiplier;
import org.bouncycastle.util.BigIntegers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class ES256Signer
{
    /**
     * Set once in the static block and never replaced after that.
     */
    public static final AsymmetricCipherKeyPair keyPair;

    static
    {
        SecureRandom secureRandom = SecureRandomHolder.random;
        // secp256r1 is the curve that JWK calls P-256, which matches the crv value that
        // getPublicJwk publishes.
        X9ECParameters curveParams = CustomNamedCurves.getByName("secp256r1");
        ECDomainParameters ecDomainParameters = new ECDomainParameters(curveParams.getCurve(), curveParams.getG(), curveParams.getN());
        SecureRandom random = SecureRandomHolder.random;

        BigInteger numBits = ecDomainParameters.getN();
        numBits.bitLength();

        SecureRandom rnd = random;
        // If the shared holder has no random source, the library's default secure random is used
        // instead.
        if (random == null) {
            rnd = CryptoServicesRegistrar.getSecureRandom();
        }
        BigInteger n = ecDomainParameters.getN();
        int qBitLength = n.bitLength();
        // For P-256 qBitLength is 256, so a candidate scalar needs a NAF weight of at least 256
        // >>> 2 = 64.
        int minWeight = qBitLength >>> 2;
        BigInteger d;
        // (3d XOR d) has one set bit for each nonzero digit of d's non-adjacent form, so its
        // bitCount is the NAF weight. The loop keeps drawing until a value is in range and heavy
        // enough.
        for (; ; )
        {
            d = BigIntegers.createRandomBigInteger(qBitLength, rnd);
            // reject keys outside [1, n) or with a too low NAF weight
            if ((d.compareTo(ECConstants.ONE) < 0) || (d.compareTo(n) >= 0)
                    || ((d.signum() == 0 ? 0 : d.shiftLeft(1).add(d).xor(d).bitCount()) < minWeight)) {
                continue;
            }
            break;
        }
        // The public point is Q = d·G, computed with a comb multiplier built for a fixed base
        // point such as the generator.
        ECPoint q = new FixedPointCombMultiplier().multiply(ecDomainParameters.getG(), d);
        ECPublicKeyParameters publicKey = new ECPublicKeyParameters(q, ecDomainParameters);
        keyPair = new AsymmetricCipherKeyPair(publicKey, new ECPrivateKeyParameters(d, ecDomainParameters));
    }

    public static JSONObject getPublicJwk() throws JSONException
    {
        ECPublicKeyParameters keyParams = (ECPublicKeyParameters) keyPair.getPublic();
        ECPoint q = keyParams.getQ();

        // Projective coordinates must be normalized before the affine X and Y can be read.
        q = q.normalize();
        BigInteger x = q.getAffineXCoord().toBigInteger();
        // Each P-256 coordinate is exactly 32 bytes, left-padded with zeros.
        byte[] xBytes = BigIntegers.asUnsignedByteArray(32, x);
        BigInteger y = q.getAffineYCoord().toBigInteger();
        byte[] yBytes = BigIntegers.asUnsignedByteArray(32, y);

        // Coordinates are base64url with no padding or line breaks, so each 32-byte coordinate
        // becomes 43 characters.
        return new JSONObject()
                .put("alg","ES256")
                .put("crv", "P-256")
                .put("kty", "EC")
                .put("use", "sig")
                .put("x", new String(Base64.encode(xBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)))
                .put("y", new String(Base64.encode(yBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)));
    }

    public static byte[] signRequest(String endpoint, String body)
    {
        // Windows file time: 100 ns ticks since 1601
        long timestamp = ((System.currentTimeMillis() + 11644473600000L) * 10000L);
        // Encodes the timestamp as 8 big-endian bytes. A clock reading of 0 ms would give
        // 11644473600000 × 10000 = 116444736000000000 ticks.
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
        // Only the first four bytes are written, so this array must hold at least four.
        byte[] versionBytes = ByteUtil.defaultIpv4Bytes();
        output.write(versionBytes, 0, 4);
        output.write(null1q, 0, null1q.length);
        output.write(timestampBytes, 0, timestampBytes.length);
        output.write(null1q, 0, null1q.length);
        // The method field is always POST, whatever endpoint is signed.
        String bruh = "POST".toUpperCase(Locale.ROOT);

        Charset charUtf8  = StandardCharsets.UTF_8;
        byte[] method = bruh.getBytes(charUtf8);
        output.write(method, 0, method.length);
        output.write(null1q, 0, null1q.length);
        byte[] path = endpoint.getBytes(charUtf8);
        output.write(path, 0, path.length);
        output.write(null1q, 0, null1q.length);
        byte[] authorization = "".getBytes(charUtf8);
        output.write(authorization, 0, authorization.length);
        output.write(null1q, 0, null1q.length);
        byte[] payload = body.getBytes(charUtf8);
        output.write(payload, 0, payload.length);
        output.write(null1q, 0, null1q.length);

        // These bytes are exactly what is hashed and signed. Changing the field order or a zero
        // separator changes every signature.
        byte[] sigData = output.toByteArray();
        AsymmetricKeyParameter privateKey = keyPair.getPrivate();

        //sign request
        ECDSASigner signer = new ECDSASigner();
        SHA256Digest digest = new SHA256Digest();
        AsymmetricKeyParameter key;
        if (((Object) privateKey) instanceof ParametersWithRandom) {
            key = null;
        }
        else {
            key = privateKey;
        }

        if (!key.isPrivate()) {
            throw new IllegalArgumentException("Signing Requires Private Key.");
        }

        digest.reset();

        signer.init(true, privateKey);
        digest.update(sigData, 0, sigData.length);
        // SHA-256 gives 32 bytes, which fills tmpHash exactly.
        byte[] tmpHash = new byte[32];
        digest.doFinal(tmpHash, 0);

        // rs[0] is r and rs[1] is s, each lying in [1, n).
        BigInteger[] rs = signer.generateSignature(tmpHash);

        int size;
        byte[] signature;
        try {
            BigInteger n = signer.getOrder();

            // Bytes per component are ceil(bitLength / 8). For P-256, n has 256 bits, so (256 + 7)
            // / 8 = 32 and the signature is 64 bytes.
            size = (n.equals(BigInteger.ZERO) ? 1 : ((n.bitLength() + 7) / 8));
            signature = new byte[size * 2];

            // r goes into the first size bytes of signature and s into the next size bytes.
            ByteUtil.writeBigIntegerTo(n, rs[0], signature, 0, size);
            ByteUtil.writeBigIntegerTo(n, rs[1], signature, size, size);
        }
        catch (Exception e) {
            // Any failure while sizing or writing becomes an IllegalStateException, and the
            // original cause is not attached.
            throw new IllegalStateException("unable to encode signature");
        }
        // The returned token holds the version bytes, then the same 8 timestamp bytes that were
        // signed, then r||s.
        byte[][] merge = new byte[3][];

        merge[0] = ByteUtil.defaultIpv4Bytes();
        merge[1] = timestampBytes;
        merge[2] = signature;

        // The first pass adds up the part lengths and the second copies each part at a running
        // offset. With 4 version bytes the total is 4 + 8 + 64 = 76.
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
