// Stand-in for the licence library the app names (com.google.android.rendering, not served): how a refusal is shown
// by the default handler. Written from its callers.
package com.google.android.rendering.enums;

public enum Display {
    DIALOG,
    ACTIVITY
}
