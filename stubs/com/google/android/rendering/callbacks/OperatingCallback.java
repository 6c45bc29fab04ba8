// Stand-in for the licence library the app names (com.google.android.rendering, not served): the callbacks
// of a licence check: a() allowed, b(error, app) not allowed, c(error) the check could not run. Written from its callers.
package com.google.android.rendering.callbacks;

import com.google.android.rendering.enums.RenderingApp;
import com.google.android.rendering.enums.RenderingCheckerError;

public abstract class OperatingCallback {
    public abstract void a();

    public abstract void b(RenderingCheckerError error, RenderingApp app);

    public abstract void c(RenderingCheckerError error);
}
