/*
 * Delivers a fixed true or false to a ResultCallback, chosen from the integer code, so the result
 * can be posted to a Handler as a Runnable.
 */
package com.bellarex.xbxplay;

import app.util.ResultCallback;

public final class BooleanResultTask implements Runnable {

    public final int code;
    public final ResultCallback callback;

    public BooleanResultTask(ResultCallback callback, int code) {
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Even codes 0, 2, 4 and 6 report false. Odd codes 1, 3 and 5, and any other value
        // including negatives, report true. OAuthErrorLogTask posts codes 2 and 6, so both of its
        // paths report false.
        switch (code) {
            case 0:
                callback.onResult(false);
                break;
            case 1:
                callback.onResult(true);
                break;
            case 2:
                callback.onResult(false);
                break;
            case 3:
                callback.onResult(true);
                break;
            case 4:
                callback.onResult(false);
                break;
            case 5:
                callback.onResult(true);
                break;
            case 6:
                callback.onResult(false);
                break;
            default:
                callback.onResult(true);
                break;
        }
    }
}
