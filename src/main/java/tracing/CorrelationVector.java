package tracing;

import android.util.Base64;

import app.security.SecureRandomHolder;

/**
 * The MS-CV header value: a random base of 22 characters, then "." and a counter that grows with
 * every request.
 */
public final class CorrelationVector {
    public final String base;
    public int counter;

    public CorrelationVector() {
        byte[] baseBytes = new byte[16];
        SecureRandomHolder.random.nextBytes(baseBytes);
        base = Base64.encodeToString(baseBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public synchronized String nextValue() {
        return base + "." + ++counter;
    }
}
