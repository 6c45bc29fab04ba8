// Stand-in for the licence library the app names (com.google.android.rendering, not served): the checker's slot for
// the onError callback, handing it to an OperatingCallback. Written from its callers.
package com.google.android.rendering;

import com.google.android.rendering.callbacks.OperatingCallback;
import com.google.android.rendering.enums.RenderingApp;
import com.google.android.rendering.enums.RenderingCheckerError;

public final class DecoderChecker$callback$3 {
    public final OperatingCallback callback;

    public DecoderChecker$callback$3(OperatingCallback callback) {
        this.callback = callback;
    }

    public void c(RenderingCheckerError error) {
        callback.c(error);
    }
}
