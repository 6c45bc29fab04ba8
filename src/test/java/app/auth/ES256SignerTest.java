/*
 * Checks that ES256Signer's request signature verifies with the JDK against the public key from
 * getPublicJwk, which also pins the byte layout of the signed data.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class ES256SignerTest {

    /** The signature over a request verifies with the JDK against the ProofKey the app publishes. */
    @Test
    public void signatureVerifiesAgainstPublishedProofKey() throws Exception {
        JSONObject jwk = ES256Signer.getPublicJwk();
        // The JWK coordinates are base64url. On the P-256 curve each is a 32-byte unsigned
        // integer, which is why BigInteger(1, ...) is used: it reads the bytes as a positive
        // number.
        byte[] x = Base64.getUrlDecoder().decode(jwk.getString("x"));
        byte[] y = Base64.getUrlDecoder().decode(jwk.getString("y"));
        assertEquals(32, x.length);
        assertEquals(32, y.length);

        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec spec = parameters.getParameterSpec(ECParameterSpec.class);
        PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));

        String body = "{\"RelyingParty\":\"http://auth.xboxlive.com\"}";
        byte[] signature = ES256Signer.signRequest("/device/authenticate", body);
        // The 76 bytes split into a 12-byte header and a 64-byte signature: r and s of 32 bytes
        // each, as the P1363 format expects.
        assertEquals(76, signature.length);

        // The signed message is rebuilt from the header. Its first 4 bytes come first, then its
        // next 8, each followed by a zero byte. Then come the method, the path, an empty field and
        // the body, each zero-terminated.
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        signed.write(signature, 0, 4);
        signed.write(0);
        signed.write(signature, 4, 8);
        signed.write(0);
        for (String part : new String[]{"POST", "/device/authenticate", "", body}) {
            signed.write(part.getBytes(StandardCharsets.UTF_8));
            signed.write(0);
        }
        Signature verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        verifier.initVerify(key);
        verifier.update(signed.toByteArray());
        // Only bytes 12 to 76 form the signature; the header is covered by being part of the
        // signed data.
        assertTrue(verifier.verify(Arrays.copyOfRange(signature, 12, 76)));
    }
}
