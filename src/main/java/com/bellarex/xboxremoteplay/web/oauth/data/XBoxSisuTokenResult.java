/*
 * Models a SISU token response read with Gson, where the annotated names match the capitalized
 * JSON keys. Nested classes hold each token's text, its issue and expiry strings, and its display
 * claims. Every getter turns a null field into an empty string or a freshly built default object,
 * so chains such as getUserToken().getDisplayClaims().getXti().getTid() need no null checks. The
 * three token kinds share TokenInfo and differ only by type.
 */
package com.bellarex.xboxremoteplay.web.oauth.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * No no-argument constructor is declared, so when Gson builds this class it allocates it without
 * running a constructor, and keys absent from the JSON leave their fields null, which the getters
 * cover.
 */
public class XBoxSisuTokenResult {

    @SerializedName("DeviceToken")
    private final String deviceToken;

    @SerializedName("TitleToken")
    private final TitleToken titleToken;

    @SerializedName("UserToken")
    private final UserToken userToken;

    @SerializedName("AuthorizationToken")
    private final AuthorizationToken authorizationToken;

    @SerializedName("WebPage")
    private final String webPage;

    @SerializedName("Sandbox")
    private final String sandbox;

    public XBoxSisuTokenResult(String deviceToken, TitleToken titleToken, UserToken userToken, AuthorizationToken authorizationToken, String webPage, String sandbox) {
        this.deviceToken = deviceToken;
        this.titleToken = titleToken;
        this.userToken = userToken;
        this.authorizationToken = authorizationToken;
        this.webPage = webPage;
        this.sandbox = sandbox;
    }

    /**
     * A missing authorization token yields a new empty object on each call, so two calls return
     * different instances and identity comparison fails.
     */
    public AuthorizationToken getAuthorizationToken() {
        return authorizationToken == null ? new AuthorizationToken() : authorizationToken;
    }

    public String getDeviceToken() {
        return deviceToken == null ? "" : deviceToken;
    }

    public String getSandbox() {
        return sandbox == null ? "" : sandbox;
    }

    public TitleToken getTitleToken() {
        return titleToken == null ? new TitleToken() : titleToken;
    }

    public UserToken getUserToken() {
        return userToken == null ? new UserToken() : userToken;
    }

    public String getWebPage() {
        return webPage == null ? "" : webPage;
    }

    /**
     * The no-argument constructor sets empty defaults; Gson runs such a constructor before filling
     * fields, so a JSON object lacking NotAfter keeps "" rather than null.
     */
    public static class TokenInfo {

        @SerializedName("DisplayClaims")
        private final DisplayClaims displayClaims;

        @SerializedName("IssueInstant")
        private final String issueInstant;

        @SerializedName("NotAfter")
        private final String notAfter;

        @SerializedName("Token")
        private final String token;

        public TokenInfo() {
            this.displayClaims = new DisplayClaims();
            this.issueInstant = "";
            this.notAfter = "";
            this.token = "";
        }

        public TokenInfo(DisplayClaims displayClaims, String issueInstant, String notAfter, String token) {
            this.displayClaims = displayClaims;
            this.issueInstant = issueInstant;
            this.notAfter = notAfter;
            this.token = token;
        }

        public DisplayClaims getDisplayClaims() {
            return displayClaims == null ? new DisplayClaims() : displayClaims;
        }

        public String getIssueInstant() {
            return issueInstant == null ? "" : issueInstant;
        }

        /**
         * IssueInstant and NotAfter stay raw strings and nothing in this class parses them, so an
         * expiry check must parse the text itself.
         */
        public String getNotAfter() {
            return notAfter == null ? "" : notAfter;
        }

        public String getToken() {
            return token == null ? "" : token;
        }
    }

    public static class TitleToken extends TokenInfo {

        /**
         * The empty body still runs TokenInfo's no-argument constructor, so new TitleToken() has
         * empty token text and default claims; the other two token kinds work the same way.
         */
        public TitleToken() {
        }

        public TitleToken(DisplayClaims displayClaims, String issueInstant, String notAfter, String token) {
            super(displayClaims, issueInstant, notAfter, token);
        }
    }

    public static class UserToken extends TokenInfo {

        public UserToken() {
        }

        public UserToken(DisplayClaims displayClaims, String issueInstant, String notAfter, String token) {
            super(displayClaims, issueInstant, notAfter, token);
        }
    }

    public static class AuthorizationToken extends TokenInfo {

        public AuthorizationToken() {

        }

        public AuthorizationToken(DisplayClaims displayClaims, String issueInstant, String notAfter, String token) {
            super(displayClaims, issueInstant, notAfter, token);
        }
    }

    /**
     * These fields carry no SerializedName, so their JSON keys are the field names xti and xui,
     * matched case-sensitively.
     */
    public static class DisplayClaims {

        private final Xti xti;
        /**
         * Each list entry is one string-to-string map; the default is an empty list, not a list
         * holding one empty map.
         */
        private final List<Map<String, String>> xui;

        public DisplayClaims() {
            this.xti = new Xti();
            this.xui = new ArrayList<>();
        }

        public DisplayClaims(Xti xti, List<Map<String, String>> xui) {
            this.xti = xti;
            this.xui = xui;
        }

        public Xti getXti() {
            return xti == null ? new Xti() : xti;
        }

        /**
         * When set, the stored list itself is returned, so changes made through it show in this
         * object; when null, a throwaway empty list is returned and anything added to it is lost.
         */
        public List<Map<String, String>> getXui() {
            return xui == null ? new ArrayList<>() : xui;
        }
    }

    /**
     * Its single field has no SerializedName, so it reads the JSON key "tid"; an absent key or a
     * null value gives "" from the getter.
     */
    public static class Xti {

        private final String tid;

        public Xti() {
            this.tid = "";
        }

        public Xti(String tid) {
            this.tid = tid;
        }

        public String getTid() {
            return tid == null ? "" : tid;
        }
    }
}
