package remoteplay;

import android.content.Context;

import com.google.android.rendering.DecoderChecker;

/**
 * Holds the one licence checker of a verification run.
 */
public final class RemotePlayInstance {
    public final DecoderChecker decoderChecker;

    public RemotePlayInstance(Context context) {
        this.decoderChecker = new DecoderChecker(context);
    }
}
