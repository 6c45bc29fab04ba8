/*
 * Stores an access token, a refresh token and a user id, together with the local time at which
 * this object was created.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class XBoxOAuthTokenResult {

    private final String accessToken;
    private final String refreshToken;
    private final String userId;
    private final long timestamp;

    public XBoxOAuthTokenResult(String accessToken, String refreshToken, String userId) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.userId = userId;
        // Wall-clock milliseconds, so the age of a stored token stays right across sleep and
        // restarts.
        this.timestamp = System.currentTimeMillis();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * This is when the object was built, not an issue time from the server; the token's age is
     * System.currentTimeMillis() minus this value, so 1,000,000 minus 400,000 gives 600,000 ms,
     * ten minutes.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }
}
