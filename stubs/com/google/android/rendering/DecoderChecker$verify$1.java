// Stand-in for the licence library the app names (com.google.android.rendering, not served): the licence checker's
// answer for one DecoderChecker: allowed, not allowed, or an error code of the check. Written from its callers.
package com.google.android.rendering;

import com.google.android.rendering.enums.RenderingCheckerError;

public final class DecoderChecker$verify$1 {
    public final DecoderChecker checker;

    public DecoderChecker$verify$1(DecoderChecker checker) {
        this.checker = checker;
    }

    public void allow(int reason) {
        checker.b(true);
    }

    public void dontAllow(int reason) {
        checker.b(false);
    }

    public void applicationError(int errorCode) {
        if (checker.t != null) {
            checker.t.c(RenderingCheckerError.APPLICATION_ERROR);
        }
    }
}
