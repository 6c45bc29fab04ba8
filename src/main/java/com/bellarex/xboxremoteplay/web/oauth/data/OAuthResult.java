/*
 * Holds either a typed result or an OAuthError, chosen by which constructor is called, so callers
 * check wasSuccessful before reading the result.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class OAuthResult<T> {

    public final T result;
    public final OAuthError error;

    public OAuthResult(T result) {
        this.result = result;
        this.error = null;
    }

    public OAuthResult(OAuthError error) {
        this.error = error;
        this.result = null;
    }

    public OAuthError getError() {
        return error;
    }

    public T getResult() {
        return result;
    }

    /**
     * A null result counts as failure even when no error is set.
     */
    public boolean wasSuccessful() {
        return error == null && result != null;
    }
}
