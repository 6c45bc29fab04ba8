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
        // nanoTime is only comparable with other nanoTime readings in the same process. It is not
        // wall-clock time and means nothing once stored or sent elsewhere.
        this.timestamp = System.nanoTime();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUserId() {
        return userId;
    }
}
