// Stand-in for the licence library the app names (com.google.android.rendering, not served): the default handler
// used when the app sets no callbacks: a refusal or an error is shown in a dialog on the host activity that
// ends the activity (Display.DIALOG) or ends it at once (Display.ACTIVITY). Written from its callers.
package com.google.android.rendering;

import android.app.Activity;
import android.app.AlertDialog;

import com.google.android.rendering.callbacks.OperatingCallback;
import com.google.android.rendering.enums.Display;
import com.google.android.rendering.enums.RenderingApp;
import com.google.android.rendering.enums.RenderingCheckerError;

public final class DecoderChecker$startDecoderCapabilityCheck$1 extends OperatingCallback {
    public final DecoderChecker checker;

    public DecoderChecker$startDecoderCapabilityCheck$1(DecoderChecker checker) {
        this.checker = checker;
    }

    @Override
    public void a() {
    }

    @Override
    public void b(RenderingCheckerError error, RenderingApp app) {
        if (!(checker.a instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) checker.a;
        if (checker.d == Display.ACTIVITY) {
            activity.finish();
            checker.a();
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(error.g)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> activity.finish())
                .show();
    }

    @Override
    public void c(RenderingCheckerError error) {
        b(error, null);
    }
}
