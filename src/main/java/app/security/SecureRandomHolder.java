/*
 * Shares one SecureRandom across the app and computes SHA-256 digests with a fresh MessageDigest
 * per call. A missing SHA-256 provider surfaces as IllegalStateException.
 */
package app.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The app's one SecureRandom, and SHA-256.
 */
public final class SecureRandomHolder {
    public static final SecureRandom random = new SecureRandom();

    private SecureRandomHolder() {
    }

    public static byte[] hash(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
