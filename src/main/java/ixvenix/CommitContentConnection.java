/*
 * Wraps an existing InputConnection so that content committed by an input method goes first to a
 * CallbackDispatcher, which offers it to a View. The content reaches the wrapped connection only
 * when the dispatcher does not report it handled.
 */
package ixvenix;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

public final class CommitContentConnection extends InputConnectionWrapper {
    public final CallbackDispatcher callback;

    public CommitContentConnection(
            InputConnection inputConnection,
            CallbackDispatcher callback) {
        // false makes the wrapper non-mutable, so its target stays the connection passed here.
        super(inputConnection, false);
        this.callback = callback;
    }

    @Override
    public boolean commitContent(final InputContentInfo inputContentInfo, final int flags,
            final Bundle opts) {
        // On API 25 and above, a non-null InputContentInfo is wrapped via PlatformInfo; otherwise
        // null is passed. A true result ends the commit, and false falls through to the wrapped
        // connection.
        return ((CallbackDispatcher)callback).commitContentInfo(inputContentInfo == null ? null : inputContentInfo != null && Build.VERSION.SDK_INT >= 25 ? new InputContentInfoCompat(new InputContentInfoCompat.PlatformInfo(inputContentInfo)) : null, flags, opts) ? true : super.commitContent(inputContentInfo, flags, opts);
    }
}
