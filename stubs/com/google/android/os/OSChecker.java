// Stand-in for the licence library's licence checker (not served) and for the licence server it asks:
// this stand-in server refuses every request (NOT_LICENSED); the answer reaches the callback on the main
// looper, as the library's answers do. Written from its callers.
package com.google.android.os;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.rendering.DecoderChecker$verify$1;

import java.security.SecureRandom;

public class OSChecker {
    public static final int LICENSED = 0x100;
    public static final int NOT_LICENSED = 0x231;
    public static final int RETRY = 0x123;

    public final Context context;
    public final ServerManagedPolicy policy;
    public final String publicKey;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean destroyed;

    public OSChecker(Context context, ServerManagedPolicy policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Asks the licence server about this package and hands its answer to the callback. */
    public synchronized void b(final DecoderChecker$verify$1 callback) {
        final int nonce = new SecureRandom().nextInt();
        final String packageName = context != null ? context.getPackageName() : null;
        final int response = LicenceServer.check(packageName, nonce);
        policy.lastResponse = response;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                if (response == LICENSED) {
                    callback.allow(response);
                } else if (response == NOT_LICENSED) {
                    callback.dontAllow(response);
                } else {
                    callback.applicationError(response);
                }
            }
        });
    }

    public synchronized void onDestroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
    }

    /** The licence server's stand-in: no licence is ever granted. */
    static final class LicenceServer {
        static int check(String packageName, int nonce) {
            return NOT_LICENSED;
        }
    }
}
