/*
 * Immutable holder for an authorization URL, code verifier, SISU state and session id, returned as
 * passed with no null guards.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class XBoxSisuAuthResult {
    private final String oauthUrl;
    private final String codeVerifier;
    private final String xSessionId;
    private final String sisuState;

    /**
     * The order is URL, verifier, state, session id; XBoxLoginResult takes the same four after a
     * leading device token.
     */
    public XBoxSisuAuthResult(String oauthUrl, String codeVerifier, String sisuState, String xSessionId) {
        this.oauthUrl = oauthUrl;
        this.codeVerifier = codeVerifier;
        this.sisuState = sisuState;
        this.xSessionId = xSessionId;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getOauthUrl() {
        return oauthUrl;
    }

    public String getSisuState() {
        return sisuState;
    }

    public String getXSessionId() {
        return xSessionId;
    }
}
