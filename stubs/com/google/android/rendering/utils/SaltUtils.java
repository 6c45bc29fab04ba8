// Stand-in for the licence library the app names (com.google.android.rendering, not served): the process-wide salt
// (b) and its parser (a: space-separated signed decimals, as stored under "salty-salt"). Written from its callers.
package com.google.android.rendering.utils;

public final class SaltUtils {
    public static byte[] b;

    public static byte[] a(String text) {
        String[] parts = text.trim().split(" ");
        byte[] salt = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            salt[i] = Byte.parseByte(parts[i]);
        }
        return salt;
    }
}
