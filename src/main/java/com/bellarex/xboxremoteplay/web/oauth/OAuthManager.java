/*
 * Runs a chain of signed HTTPS requests against Xbox Live and Microsoft account endpoints and
 * wraps each outcome in an OAuthResult that holds either a result or an OAuthError. loginXboxLive
 * chains the device authentication and the sisu authentication, returning the redirect URL
 * together with the PKCE verifier, state, device token and session id. The public methods
 * requestOAuthToken, authorizeSisu and authorizeXsts each send one request, taking as input values
 * produced by earlier steps, such as the access token, the device token and the session id. Every
 * request takes its MS-CV header from the one CorrelationVector held by the manager. Every JSON
 * request body is built by a static builder and then signed through ES256Signer before it is
 * posted.
 */
package com.bellarex.xboxremoteplay.web.oauth;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import app.net.Hosts;
import app.network.ResponseException;
import app.security.SecureRandomHolder;
import tracing.CorrelationVector;

import app.auth.DeviceIdHolder;
import app.auth.ES256Signer;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxOAuthTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxSisuAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxSisuTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-login state apart from the correlation vector, so values from one step must be
 * passed by the caller into the next.
 */
public final class OAuthManager {
    /**
     * Created lazily by getInstance; because the field is public, callers can also read or replace
     * it directly.
     */
    public static OAuthManager instance;

    /**
     * Despite its name this is a CorrelationVector, not an HTTP client; each request method calls
     * nextValue() once and sends the value as its MS-CV header.
     */
    public final CorrelationVector httpClient;

    public OAuthManager()
    {
        httpClient = new CorrelationVector();
    }

    /**
     * Returns the same manager on every call once the first call has created it, so all callers
     * share one correlation vector.
     */
    public static OAuthManager getInstance()
    {
        if (instance == null)
            instance = new OAuthManager();
        return instance;
    }

    /**
     * Stops at the first failed step and passes that step's OAuthError through unchanged, so a
     * failure in device authentication never reaches the sisu request. On success, none of the
     * five values is checked here; they come straight from the two step results.
     */
    public OAuthResult<XBoxLoginResult> loginXboxLive() {
        OAuthResult<XBoxAuthResult> xboxAuth = requestXBoxAuth();
        if (!xboxAuth.wasSuccessful())
            return new OAuthResult<>(xboxAuth.error);
        String deviceToken = xboxAuth.getResult().getDeviceToken();
        OAuthResult<XBoxSisuAuthResult> sisuAuth = requestSisuAuth(deviceToken);
        if (!sisuAuth.wasSuccessful())
            return new OAuthResult<>(sisuAuth.error);
        XBoxSisuAuthResult sisuAuthResult = sisuAuth.getResult();
        String oauthUrl = sisuAuthResult.getOauthUrl();
        String codeVerifier = sisuAuthResult.getCodeVerifier();
        String sisuState = sisuAuthResult.getSisuState();
        String xSessionId = sisuAuthResult.getXSessionId();

        return new OAuthResult<>(new XBoxLoginResult(deviceToken, oauthUrl, codeVerifier, sisuState, xSessionId));
    }

    /**
     * Posts the caller's form fields to the token endpoint and reads access_token, refresh_token
     * and user_id from the JSON reply. A non-2xx status becomes a ResponseException wrapped in an
     * OAuthError.
     */
    public OAuthResult<XBoxOAuthTokenResult> requestOAuthToken(FormBody dataSource) {
        XBoxOAuthTokenResult result = null;
        OAuthError error = null;
        Response response = null;
        try {
            // Serialize the form body into a buffer to obtain its encoded text
            Buffer sink = new Buffer();
            dataSource.writeTo(sink);

            String requestBody = sink.readUtf8();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Hosts.url("https://login.live.com/oauth20_token.srf"));
            requestBuilder.addHeader("MS-CV", httpClient.nextValue());
            requestBuilder.addHeader("Host", "login.live.com");
            // The body is re-created from the encoded text, so the posted bytes equal the form's
            // own URL-encoded output, such as "a=1&b=2".
            requestBuilder.post(RequestBody.create(requestBody, MediaType.get("application/x-www-form-urlencoded; charset=utf-8")));

            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = new OkHttpClient(clientBuilder);
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                // A missing body becomes an empty string, which new JSONObject rejects with a
                // JSONException, so it ends as an error rather than a null result.
                String resultStr = responseBody == null ? "" : responseBody.string();
                JSONObject jsonResult = new JSONObject(resultStr);
                String accessToken = jsonResult.getString("access_token");
                String refreshToken = jsonResult.getString("refresh_token");
                // If any of the three keys is absent, getString throws a JSONException, and the
                // method returns an error even though the status was 2xx.
                String userId = jsonResult.getString("user_id");

                result = new XBoxOAuthTokenResult(accessToken, refreshToken, userId);
            } else {
                error = new OAuthError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox live OAuth token request failed");
            }

        } catch (IOException | IllegalArgumentException | JSONException e) {
            // IllegalArgumentException is caught alongside I/O and JSON failures, because OkHttp's
            // builders throw it for malformed URLs or media types.
            error = new OAuthError(e, "XBox live OAuth token request failed");
        } finally {
            // Closing in finally frees the connection whether the body was read, the status failed
            // or parsing threw.
            if (response != null)
                response.close();
        }

        // The error is checked first, so a set error wins over a result.
        if (error != null)
            return new OAuthResult<>(error);
        return new OAuthResult<>(result);
    }

    /**
     * Sends the access token, the device token and the session id to the sisu authorize endpoint
     * and maps the whole JSON reply onto XBoxSisuTokenResult with Gson. Gson parse failures are
     * caught here as well as JSONException.
     */
    public OAuthResult<XBoxSisuTokenResult> authorizeSisu(String accessToken, String deviceToken, String xSessionId) {
        XBoxSisuTokenResult result = null;
        OAuthError error = null;
        Response response = null;
        try {
            String requestBody = buildSisuAuthorizeBody(accessToken, deviceToken, xSessionId);
            // The signature covers the path and this exact body string, so the same string must be
            // the one posted below; rebuilding or reformatting the body after signing would make
            // the two differ.
            byte[] signatureArr = ES256Signer.signRequest("/authorize", requestBody);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Hosts.url("https://sisu.xboxlive.com/authorize"));
            requestBuilder.addHeader("MS-CV", httpClient.nextValue());
            // NO_WRAP keeps the Base64 signature on one line, since a line break cannot appear
            // inside a header value.
            requestBuilder.addHeader("Signature", Base64.encodeToString(signatureArr, Base64.NO_WRAP));
            requestBuilder.addHeader("Host", "sisu.xboxlive.com");
            requestBuilder.post(RequestBody.create(requestBody, MediaType.get("application/json; charset=utf-8")));

            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = new OkHttpClient(clientBuilder);
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                String resultStr = responseBody == null ? "" : responseBody.string();

                Gson gson = new GsonBuilder().create();
                // Fields of XBoxSisuTokenResult are filled by Gson from matching JSON names; keys
                // with no matching field are skipped, not rejected.
                result = gson.fromJson(resultStr, XBoxSisuTokenResult.class);
            } else {
                error = new OAuthError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox sisu authorization request failed");
            }
        } catch (IOException | IllegalArgumentException | JSONException | JsonParseException e) {
            error = new OAuthError(e, "XBox sisu authorization request failed");
        } finally {
            if (response != null)
                response.close();
        }

        if (error != null)
            return new OAuthResult<>(error);
        return new OAuthResult<>(result);
    }

    /**
     * Sends one user token to the XSTS endpoint and returns the Token field together with the user
     * entries found under DisplayClaims.xui.
     */
    public OAuthResult<XBoxXstsTokenResult> authorizeXsts(String sisuToken) {
        XBoxXstsTokenResult result = null;
        OAuthError error = null;
        Response response = null;
        try {
            String requestBody = buildXstsAuthorizeBody(sisuToken);
            byte[] signatureArr = ES256Signer.signRequest("/xsts/authorize", requestBody);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Hosts.url("https://xsts.auth.xboxlive.com/xsts/authorize"));
            requestBuilder.addHeader("MS-CV", httpClient.nextValue());
            requestBuilder.addHeader("Signature", Base64.encodeToString(signatureArr, Base64.NO_WRAP));
            requestBuilder.addHeader("x-xbl-contract-version", "1");
            requestBuilder.addHeader("Host", "xsts.auth.xboxlive.com");
            requestBuilder.post(RequestBody.create(requestBody, MediaType.get("application/json; charset=utf-8")));

            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = new OkHttpClient(clientBuilder);
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                String resultStr = responseBody == null ? "" : responseBody.string();
                JSONObject jsonResult = new JSONObject(resultStr);
                String token = jsonResult.getString("Token");
                // DisplayClaims is read as text and parsed a second time as an object to reach its
                // xui array; a missing key at either level throws a JSONException.
                String displayClaims = jsonResult.getString("DisplayClaims");
                String userInfo = new JSONObject(displayClaims).getString("xui");
                Gson gson = new GsonBuilder().create();

                // The anonymous TypeToken keeps the List element type at run time, letting Gson
                // build UserInformation objects instead of generic maps.
                List<XBoxXstsTokenResult.UserInformation> infoList = (List<XBoxXstsTokenResult.UserInformation>) gson.fromJson(
                        userInfo, TypeToken.get(new TypeToken<List<XBoxXstsTokenResult.UserInformation>>() {
                        }.getType()));
                result = new XBoxXstsTokenResult(token, infoList);
            } else {
                error = new OAuthError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox xsts authorization request failed");
            }
        } catch (IOException | IllegalArgumentException | JSONException | JsonParseException e) {
            error = new OAuthError(e, "XBox xsts authorization request failed");
        } finally {
            if (response != null)
                response.close();
        }

        if (error != null)
            return new OAuthResult<>(error);
        return new OAuthResult<>(result);
    }

    /**
     * Authenticates the device with a body holding the device id and public proof key, and returns
     * only the Token field of the reply as the device token.
     */
    private OAuthResult<XBoxAuthResult> requestXBoxAuth()
    {
        XBoxAuthResult result = null;
        OAuthError error = null;
        Response response = null;
        try {

            String requestBody = buildDeviceAuthRequestBody();
            byte[] signatureArr = ES256Signer.signRequest("/device/authenticate", requestBody);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Hosts.url("https://device.auth.xboxlive.com/device/authenticate"));
            requestBuilder.addHeader("x-xbl-contract-version", "1");
            requestBuilder.addHeader("MS-CV", httpClient.nextValue());
            requestBuilder.addHeader("Signature", Base64.encodeToString(signatureArr, Base64.NO_WRAP));
            requestBuilder.addHeader("Host", "device.auth.xboxlive.com");
            requestBuilder.post(RequestBody.create(requestBody, MediaType.get("application/json; charset=utf-8")));

            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = new OkHttpClient(clientBuilder);
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();
                String resultStr = responseBody == null ? "" : responseBody.string();
                JSONObject jsonResult = new JSONObject(resultStr);
                // The device token is taken from the Token key; a reply without it throws a
                // JSONException and is reported as an authentication failure.
                String deviceToken = jsonResult.getString("Token");

                result = new XBoxAuthResult(deviceToken);
            } else {
                error = new OAuthError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox live authentication request failed");
            }
        } catch (IOException | IllegalArgumentException | JSONException e) {
            error = new OAuthError(e, "XBox live authentication request failed");
        } finally {
            if (response != null)
                response.close();
        }

        if (error != null)
            return new OAuthResult<>(error);
        return new OAuthResult<>(result);
    }

    /**
     * Generates a fresh PKCE verifier and state on each call, sends the challenge and the state to
     * sisu, and requires both an X-SessionId header and an MsaOauthRedirect body field before it
     * reports success.
     */
    private OAuthResult<XBoxSisuAuthResult> requestSisuAuth(String deviceToken)
    {
        XBoxSisuAuthResult result = null;
        OAuthError error = null;
        Response response = null;
        try {
            // PKCE code verifier and state must be unpredictable
            SecureRandom random = new SecureRandom();
            byte[] verifierBytes = new byte[32];
            random.nextBytes(verifierBytes);

            // 32 random bytes encode to 43 URL-safe characters without padding, since 32 × 4 / 3
            // rounds up to 43.
            String codeVerifier = Base64.encodeToString(verifierBytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            byte[] codeVerifierHash = SecureRandomHolder.hash(codeVerifier.getBytes(StandardCharsets.UTF_8));
            // The digest of the verifier's UTF-8 bytes is sent as the code challenge, labelled
            // S256 in the query; the verifier itself never leaves in this request.
            String codeVerifierEncoded = Base64.encodeToString(codeVerifierHash, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

            byte[] stateBytes = new byte[64];
            random.nextBytes(stateBytes);
            // 64 bytes give an 86-character state, and this one uses the standard alphabet, so it
            // may contain '+' and '/'.
            String sisuState = Base64.encodeToString(stateBytes, Base64.NO_PADDING | Base64.NO_WRAP);

            String requestBody = buildSisuAuthenticateBody(deviceToken, codeVerifierEncoded, sisuState);
            byte[] signatureArr = ES256Signer.signRequest("/authenticate", requestBody);

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(Hosts.url("https://sisu.xboxlive.com/authenticate"));
            requestBuilder.addHeader("x-xbl-contract-version", "1");
            requestBuilder.addHeader("ms-cv", httpClient.nextValue());
            requestBuilder.addHeader("signature", Base64.encodeToString(signatureArr, Base64.NO_WRAP));
            requestBuilder.addHeader("host", "sisu.xboxlive.com");
            requestBuilder.post(RequestBody.create(requestBody, MediaType.get("application/json; charset=utf-8")));

            Request request = requestBuilder.build();
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            OkHttpClient client = new OkHttpClient(clientBuilder);
            response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                String xSessionId = response.headers().get("X-SessionId");
                // A null header is turned into an empty string, so the single isEmpty test covers
                // both a missing and a blank session id.
                if (xSessionId == null)
                    xSessionId = "";

                // A 2xx reply without a session id is still treated as a failure, because the
                // later authorize step needs that id.
                if (xSessionId.isEmpty())
                    error = new OAuthError(new ResponseException("X-SessionId was missing in response header, response code: " + response.code()), "XBox live sisu authentication request failed");
                else {
                    ResponseBody responseBody = response.body();
                    String resultStr = responseBody == null ? "" : responseBody.string();
                    String oauthUrl = new JSONObject(resultStr).getString("MsaOauthRedirect");

                    // The raw verifier, not the challenge, is kept in the result, so the caller
                    // holds the value that matches the challenge already sent.
                    result = new XBoxSisuAuthResult(oauthUrl, codeVerifier, sisuState, xSessionId);
                }
            } else {
                error = new OAuthError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox live sisu authentication request failed");
            }
        } catch (IOException | IllegalArgumentException | JSONException e) {
            error = new OAuthError(e, "XBox live sisu authentication request failed");
        } finally {
            if (response != null)
                response.close();
        }
        if (error != null)
            return new OAuthResult<>(error);
        return new OAuthResult<>(result);
    }

    public static String buildDeviceAuthRequestBody() throws JSONException {
        JSONObject proofKey = ES256Signer.getPublicJwk();

        JSONObject properties = new JSONObject()
                .put("AuthMethod", "ProofOfPossession")
                .put("DeviceType", "Android")
                .put("Id", "{" + DeviceIdHolder.deviceId.uuid + "}")
                .put("ProofKey", proofKey)
                .put("Version", "12");

        JSONObject requestBody = new JSONObject()
                .put("Properties", properties)
                .put("RelyingParty", "http://auth.xboxlive.com")
                .put("TokenType", "JWT");

        // Strip the escape backslashes JSONObject adds to the serialized text
        return requestBody.toString().replaceAll("\\\\", "");
    }

    /**
     * Builds the sisu authenticate body with the PKCE challenge and state placed inside a nested
     * Query object, requesting a code token for the RETAIL sandbox.
     */
    public static String buildSisuAuthenticateBody(String deviceToken, String codeChallenge, String sisuState) throws JSONException {

        String appId = "YOUR_APP_ID";

        JSONObject queryBody = new JSONObject()
                .put("display", "android_phone")
                .put("code_challenge", codeChallenge)
                .put("code_challenge_method", "S256")
                .put("state", sisuState)
                .put("prompt", "select_account");

        JSONArray offers = new JSONArray()
                .put("service::user.auth.xboxlive.com::MBI_SSL");

        JSONObject requestBody = new JSONObject()
                .put("Query", queryBody)
                .put("Offers", offers)
                .put("TokenType", "code")
                .put("Sandbox", "RETAIL")
                .put("DeviceToken", deviceToken)
                .put("RedirectUri", "ms-xal-YOUR_APP_ID://auth")
                .put("TitleId", "YOUR_TITLE_ID")
                .put("AppId", appId);

        return requestBody.toString().replaceAll("\\\\", "");
    }

    /**
     * Builds the sisu authorize body, which carries the same kind of proof key as the device
     * request along with the session id returned by sisu authentication.
     */
    public static String buildSisuAuthorizeBody(String accessToken, String deviceToken, String xSessionId) throws JSONException {
        String appId = "YOUR_APP_ID";
        JSONObject proofKey = ES256Signer.getPublicJwk();

        JSONObject requestBody = new JSONObject()
                .put("AccessToken", "t=" + accessToken)
                .put("AppId", appId)
                .put("DeviceToken", deviceToken)
                .put("Sandbox", "RETAIL")
                .put("SiteName", "user.auth.xboxlive.com")
                .put("SessionId", xSessionId)
                .put("ProofKey", proofKey);

        return requestBody.toString().replaceAll("\\\\", "");
    }

    /**
     * Wraps the single user token in a one-element UserTokens array for the RETAIL sandbox.
     */
    public static String buildXstsAuthorizeBody(String sisuToken) throws JSONException {
        JSONArray userTokens = new JSONArray()
                .put(sisuToken);
        JSONObject properties = new JSONObject()
                .put("SandboxId", "RETAIL")
                .put("UserTokens", userTokens);

        // The relying party picks the audience of the XSTS token returned in its Token field.
        JSONObject requestBody = new JSONObject()
                .put("RelyingParty", "http://gssv.xboxlive.com/")
                .put("TokenType", "JWT")
                .put("Properties", properties);

        return requestBody.toString().replaceAll("\\\\", "");
    }
}
