// Stand-in for the licence library the app names (com.google.android.rendering, not served): why a check refused or
// failed; g is its text. Written from its callers.
package com.google.android.rendering.enums;

public enum RenderingCheckerError {
    NOT_LICENSED("This user is not using a licensed application from Google Play."),
    INVALID_INSTALLER_ID("This application is not installed from a valid source."),
    APPLICATION_ERROR("The licence check could not be completed.");

    public final String g;

    RenderingCheckerError(String text) {
        this.g = text;
    }
}
