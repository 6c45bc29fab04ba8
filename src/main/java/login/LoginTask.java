/*
 * Runs a chain of three token requests on a background thread. The authorization code and the
 * login's code verifier buy an OAuth token. Its access token, with the device token and session
 * id, buys a Sisu result. Sisu's user token then buys an XSTS result. Each request needs the
 * result before it, so the Result carries one error or all three token results, never a mix.
 */
package login;

import android.os.AsyncTask;

import app.network.ResponseException;

import okhttp3.FormBody;

import com.bellarex.xboxremoteplay.web.oauth.OAuthManager;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthError;
import com.bellarex.xboxremoteplay.web.oauth.data.OAuthResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxLoginResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxOAuthTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxSisuTokenResult;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;

/**
 * Exchanges the authorization code of the login redirect for the OAuth, Sisu and XSTS tokens. The
 * first failing step ends the task with its error; the callback gets the result on the main thread.
 */
public final class LoginTask extends AsyncTask<String, Void, LoginTask.Result> {
    /**
     * Holds the whole input. The execute arguments are ignored.
     */
    public final Params params;
    public final LoginTaskCallback callback;

    public LoginTask(Params params, LoginTaskCallback callback) {
        this.params = params;
        this.callback = callback;
    }

    /**
     * Makes blocking calls, so it must stay on the AsyncTask worker thread.
     */
    @Override
    protected Result doInBackground(String... unused) {
        OAuthManager oAuthManager = params.oAuthManager;
        XBoxLoginResult loginResult = params.loginResult;

        // Standard authorization-code grant form. code_verifier must be the PKCE verifier that
        // matches the challenge used when this login began, or the exchange is refused.
        FormBody.Builder form = new FormBody.Builder();
        form.add("client_id",     "YOUR_CLIENT_ID");
        form.add("code",          params.code);
        form.add("code_verifier", loginResult.getCodeVerifier());
        form.add("grant_type",    "authorization_code");
        form.add("redirect_uri",  "ms-xal-YOUR_APP_ID://auth");
        form.add("scope",         "service::user.auth.xboxlive.com::MBI_SSL");
        OAuthResult<XBoxOAuthTokenResult> oAuthResult = oAuthManager.requestOAuthToken(form.build());
        // On the first failure the token slots stay null, so callers check error before any
        // getter.
        if (!oAuthResult.wasSuccessful())
            return new Result(oAuthResult.error, null, null, null);

        OAuthResult<XBoxSisuTokenResult> sisuResult = oAuthManager.authorizeSisu(oAuthResult.result.getAccessToken(), loginResult.getDeviceToken(), loginResult.getXSessionId());
        if (!sisuResult.wasSuccessful())
            return new Result(sisuResult.error, null, null, null);

        // XSTS cannot be requested without a user token, so an empty one ends the task with a
        // locally built error.
        String userToken = sisuResult.result.getUserToken().getToken();
        if (userToken.isEmpty())
            return new Result(new OAuthError(new ResponseException("Sisu authorization result did not contain all tokens"), "Sisu tokens were missing"), null, null, null);

        OAuthResult<XBoxXstsTokenResult> xstsResult = oAuthManager.authorizeXsts(userToken);
        if (!xstsResult.wasSuccessful())
            return new Result(xstsResult.error, null, null, null);

        // A null error marks success.
        return new Result(null, oAuthResult.result, sisuResult.result, xstsResult.result);
    }

    /**
     * Runs on the main thread, so the callback may touch views.
     */
    @Override
    protected void onPostExecute(Result result) {
        callback.onLoginResult(result);
    }

    public static final class Params {
        public final String code;
        public final XBoxLoginResult loginResult;
        public final OAuthManager oAuthManager;

        public Params(String code, XBoxLoginResult loginResult, OAuthManager oAuthManager) {
            this.code = code;
            this.loginResult = loginResult;
            this.oAuthManager = oAuthManager;
        }
    }

    /**
     * Either error is set, or the three token results are.
     */
    public static final class Result {
        public final OAuthError error;
        private final XBoxOAuthTokenResult oAuthTokenResult;
        private final XBoxSisuTokenResult xBoxSisuTokenResult;
        private final XBoxXstsTokenResult xBoxGssvTokenResult;

        public Result(OAuthError error, XBoxOAuthTokenResult oAuthTokenResult, XBoxSisuTokenResult xBoxSisuTokenResult, XBoxXstsTokenResult xBoxGssvTokenResult) {
            this.error = error;
            this.oAuthTokenResult = oAuthTokenResult;
            this.xBoxSisuTokenResult = xBoxSisuTokenResult;
            this.xBoxGssvTokenResult = xBoxGssvTokenResult;
        }

        public XBoxOAuthTokenResult getOAuthTokenResult() {
            return oAuthTokenResult;
        }

        public XBoxSisuTokenResult getXBoxSisuTokenResult() {
            return xBoxSisuTokenResult;
        }

        /**
         * Returns the XSTS token result from the last step.
         */
        public XBoxXstsTokenResult getXBoxGssvTokenResult() {
            return xBoxGssvTokenResult;
        }
    }
}
