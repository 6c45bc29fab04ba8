// Stand-in for the licence library the app names (com.google.android.rendering, not served): an app found on the
// device that the check names with its refusal. Written from its callers.
package com.google.android.rendering.enums;

public final class RenderingApp {
    public final String name;
    public final String packageName;

    public RenderingApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }
}
