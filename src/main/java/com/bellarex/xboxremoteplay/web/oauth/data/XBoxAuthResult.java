/*
 * Immutable holder for a single device token string, returned as stored and possibly null.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

public class XBoxAuthResult {

    private final String deviceToken;

    public XBoxAuthResult(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }
}
