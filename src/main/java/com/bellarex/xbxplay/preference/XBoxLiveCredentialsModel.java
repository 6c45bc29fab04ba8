/*
 * Keeps Xbox Live sign-in results keyed by the user id found in each result's OAuth token result.
 */
package com.bellarex.xbxplay.preference;

import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLiveResult;

import java.util.HashMap;
import java.util.Map;

public class XBoxLiveCredentialsModel {

    private final Map<String, XBoxLiveResult> xboxLiveCredentialsList;

    public XBoxLiveCredentialsModel(Map<String, XBoxLiveResult> xboxLiveCredentialsList) {
        // The given map is stored, not copied, so writes made here also change the caller's map.
        this.xboxLiveCredentialsList = xboxLiveCredentialsList;
    }

    public void addOrUpdateXBoxLiveCredentials(XBoxLiveResult xboxLiveCredentials) {
        // An existing entry for the same user id is replaced. Null credentials throw
        // NullPointerException.
        String userId = xboxLiveCredentials.getOAuthTokenResult().getUserId();

        xboxLiveCredentialsList.put(userId, xboxLiveCredentials);
    }

    public Map<String, XBoxLiveResult> getAllXboxLiveCredentials() {
        // Returns a new HashMap, so callers cannot add or remove stored entries through it.
        return new HashMap<>(xboxLiveCredentialsList);
    }

    public int getRegisteredXBoxAmount() {
        return xboxLiveCredentialsList.size();
    }

    public XBoxLiveResult getXBoxLiveCredentialsForUserId(String userId) {
        return xboxLiveCredentialsList.get(userId);
    }

    public boolean removeXBoxLiveCredentials(String userId) {
        // True only when an entry with a non-null value was removed.
        return xboxLiveCredentialsList.remove(userId) != null;
    }
}
