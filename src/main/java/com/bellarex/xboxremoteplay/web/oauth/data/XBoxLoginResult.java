/*
 * Immutable record of the values from the start of a login: device token, authorization URL, code
 * verifier, SISU state and session id, each returned exactly as passed in.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class XBoxLoginResult {

    private final String oauthUrl;
    private final String codeVerifier;
    private final String xSessionId;
    private final String sisuState;
    private final String deviceToken;

    /**
     * Parameters differ from the field order, with the device token first and the session id last;
     * all are strings, so a swapped call still compiles.
     */
    public XBoxLoginResult(String deviceToken, String oauthUrl, String codeVerifier, String sisuState, String xSessionId) {
        this.deviceToken = deviceToken;
        this.oauthUrl = oauthUrl;
        this.codeVerifier = codeVerifier;
        this.sisuState = sisuState;
        this.xSessionId = xSessionId;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public String getDeviceToken() {
        return deviceToken;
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
