// Stand-in for the licence library's AESObfuscator (the Google Play licensing library bundled in the app,
// not served): derives the AES key that guards the cached licence response from the package, the device id
// and the salt. Written from its callers.
package com.google.android.os;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESObfuscator {
    public final SecretKey key;

    public AESObfuscator(String packageName, String deviceId, byte[] salt) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            char[] password = (packageName + deviceId).toCharArray();
            byte[] keySalt = salt != null ? salt : "salt".getBytes(StandardCharsets.UTF_8);
            byte[] encoded = factory.generateSecret(new PBEKeySpec(password, keySalt, 1024, 256)).getEncoded();
            key = new SecretKeySpec(encoded, "AES");
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Invalid environment", e);
        }
    }
}
