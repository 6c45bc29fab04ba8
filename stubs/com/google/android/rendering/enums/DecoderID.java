// Stand-in for the licence library the app names (com.google.android.rendering, not served): an allowed installer; g
// holds its package names, several separated by "|". Written from its callers.
package com.google.android.rendering.enums;

public final class DecoderID {
    public final String g;

    public DecoderID(String installerPackageNames) {
        this.g = installerPackageNames;
    }
}
