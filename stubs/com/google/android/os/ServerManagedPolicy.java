// Stand-in for the licence library's ServerManagedPolicy (not served): the policy that keeps the licence
// server's last answer, obfuscated with the AESObfuscator. Written from its callers.
package com.google.android.os;

import android.content.Context;

public class ServerManagedPolicy {
    public final Context context;
    public final AESObfuscator obfuscator;
    public int lastResponse = OSChecker.RETRY;

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
