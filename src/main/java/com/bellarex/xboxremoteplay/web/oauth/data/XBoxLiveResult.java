/*
 * Bundles the OAuth, SISU and XSTS token results of one sign-in. Each getter substitutes an empty
 * placeholder for a missing part, so callers never receive null but cannot tell a missing token
 * from an empty one.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

import java.util.ArrayList;

public class XBoxLiveResult {

    private final XBoxOAuthTokenResult oAuthTokenResult;
    private final XBoxXstsTokenResult xBoxGssvTokenResult;
    private final XBoxSisuTokenResult xBoxSisuTokenResult;

    /**
     * Arguments come as OAuth, SISU, then XSTS, which is not the field order, so the two token
     * objects must be passed in this sequence.
     */
    public XBoxLiveResult(XBoxOAuthTokenResult oAuthTokenResult, XBoxSisuTokenResult xBoxSisuTokenResult, XBoxXstsTokenResult xBoxGssvTokenResult) {
        this.oAuthTokenResult = oAuthTokenResult;
        this.xBoxSisuTokenResult = xBoxSisuTokenResult;
        this.xBoxGssvTokenResult = xBoxGssvTokenResult;
    }

    public XBoxOAuthTokenResult getOAuthTokenResult() {
        // The fallback is built anew on every call, so it gets a fresh timestamp each
        // time.
        return oAuthTokenResult == null ? new XBoxOAuthTokenResult("", "", "") : oAuthTokenResult;
    }

    /**
     * The placeholder has an empty token and an empty user list, so calling
     * getUserInformation().get(0) on it throws IndexOutOfBoundsException.
     */
    public XBoxXstsTokenResult getXBoxGssvTokenResult() {
        return xBoxGssvTokenResult == null ? new XBoxXstsTokenResult("", new ArrayList<>()) : xBoxGssvTokenResult;
    }

    public XBoxSisuTokenResult getXBoxSisuTokenResult() {
        return xBoxSisuTokenResult == null ? new XBoxSisuTokenResult("", new XBoxSisuTokenResult.TitleToken(), new XBoxSisuTokenResult.UserToken(), new XBoxSisuTokenResult.AuthorizationToken(), "", "") : xBoxSisuTokenResult;
    }
}
