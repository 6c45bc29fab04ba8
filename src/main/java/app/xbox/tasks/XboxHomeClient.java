/*
 * Wraps the HTTP calls that start and negotiate a remote console streaming session, and builds the
 * JSON bodies those calls need. Two instance methods start worker threads for the server list and
 * login steps; the static helpers run blocking OkHttp requests on the caller's thread. Each helper
 * folds both success and failure into an ApiResult or an ApiError callback rather than throwing.
 * The SDP and ICE senders each POST an offer and then poll the matching exchange path through
 * sendExchangeRequest and retryExchangeRequest. That poll waits one second between attempts until
 * an answer body arrives or the retry limit is reached.
 */
package app.xbox.tasks;

import app.math.MathUtil;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.tasks.BackgroundTask;
import app.tasks.ResponseCallback;

import app.util.ResultCallback;

import app.logging.Logger;

import app.network.ResponseException;

import tracing.CorrelationVector;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxExchangeResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxStateResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxXHomeLoginResult;
import com.bellarex.xboxremoteplay.web.api.data.request.XBoxIceOfferRequest;
import com.bellarex.xboxremoteplay.web.api.data.request.XBoxSdpRequest;
import com.bellarex.xboxremoteplay.web.oauth.data.XBoxXstsTokenResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XboxHomeClient {
    /**
     * Lazily filled by getInstance; it stays null until that method is first called.
     */
    public static XboxHomeClient instance;
    /**
     * Created once per client, and reachable by the worker tasks because each one is handed this
     * client.
     */
    public final CorrelationVector store = new CorrelationVector();

    /**
     * Builds the body of the xhome login request as {"offeringId":"xhome","token":"XBL3.0
     * x=<uhs>;<token>"}, where the user hash comes from the first user-information entry.
     */
    public static String buildXhomeTokenJson(XBoxXstsTokenResult loginToken) throws JSONException {
        JSONObject tokenJson = new JSONObject().put("offeringId", "xhome");
        List<XBoxXstsTokenResult.UserInformation> userInformationList = loginToken.getUserInformation();
        String uhs;
        // With no user entries or a null hash, the token still gets the "x=" prefix, giving
        // "XBL3.0 x=;<token>".
        if (userInformationList.isEmpty() || (uhs = userInformationList.get(0).getUhs()) == null) {
            uhs = "";
        }

        // The replaceAll strips every backslash from the serialized text, so slashes that org.json
        // writes as "\/" come out as plain "/".
        return tokenJson.put("token", "XBL3.0 x=" + uhs + ";" + loginToken.getToken()).toString().replaceAll("\\\\", "");
    }

    /**
     * Returns at once; the server-home lookup runs on a new thread, and its outcome arrives only
     * through onSuccess or onError.
     */
    public final void fetchServerHomeAsync(final String xcloudToken, final String homeHost, final ResultCallback<XBoxServerHomeResult> onSuccess, final ResultCallback<ApiError> onError) {
        final Thread thread = new Thread(new ServersHomeTask(this, xcloudToken, homeHost, onError, onSuccess));
        thread.start();
    }

    /**
     * Same pattern as fetchServerHomeAsync, but the login runs in a BackgroundTask that is given
     * the XSTS token, both callbacks and the constant 2.
     */
    public final void loginXhomeAsync(final XBoxXstsTokenResult loginToken, final ResultCallback<XBoxXHomeLoginResult> onSuccess, final ResultCallback<ApiError> onError) {
        final Thread thread = new Thread(new BackgroundTask(this, loginToken, onError, onSuccess, 2));
        thread.start();
    }

    /**
     * Polls GET endpoint/path until the console has posted its exchange answer, with depth
     * counting the retries already made; callers start it at 0.
     */
    public static ApiResult sendExchangeRequest(String xcloudToken, String consoleIceSdpEndpoint, int depth, String path) {
        Request request = null;
        Response response = null;

        try{
            final Request.Builder httpRequestBuilder = new Request.Builder();
            // The path already holds any "/sdp" or "/ice" suffix chosen by the caller, so the poll
            // hits the same resource the offer was posted to.
            httpRequestBuilder.url(consoleIceSdpEndpoint + "/" + path);
            httpRequestBuilder.header("Authorization", "Bearer " + xcloudToken);
            httpRequestBuilder.method("GET", null);
            request = httpRequestBuilder.build();

            // A new client is built for every call, and execute() blocks the calling thread until
            // the response arrives.
            response = new OkHttpClient(new OkHttpClient.Builder()).newCall(request).execute();

            // Any non-2xx status falls through to the error result below, with no retry.
            if (response.isSuccessful()) {
                final int responseCode = response.code();
                // 204 means the exchange is not ready yet
                if (responseCode == 204) {
                    // Hands off to the delayed retry, which may return an error once depth reaches
                    // the limit.
                    return retryExchangeRequest(xcloudToken, consoleIceSdpEndpoint, depth, path);
                } else {
                    final ResponseBody body = response.body();

                    final String bodyResult;
                    if (body == null) {
                        bodyResult = "";
                    } else {
                        bodyResult = body.string();
                    }

                    // A 2xx reply whose body is missing or blank is treated like 204, because the
                    // answer has not been written yet.
                    if (MathUtil.isBlank(bodyResult)) {
                        return retryExchangeRequest(xcloudToken, consoleIceSdpEndpoint, depth, path);
                    }

                    final Gson gson = (new GsonBuilder()).create();

                    // Gson returns null for input that holds only JSON null, which is reported as
                    // an error carrying the raw body.
                    final XBoxExchangeResult exchangeResponse = (XBoxExchangeResult) gson.fromJson(bodyResult, XBoxExchangeResult.class);
                    if(exchangeResponse == null)
                        return new ApiResult<>((new ApiError(new ResponseException("Unexpected response payload: ".concat(bodyResult)), "XBox home exchange request failed, path " + path)));

                    return new ApiResult<>(exchangeResponse);
                }
            }

            // Reached only for non-2xx codes; the code number goes into the message.
            return new ApiResult<>((new ApiError(new ResponseException("Response code was not successful, response code: " + (response.code())), "XBox home exchange request failed, path " + path)));
        } catch (IOException | IllegalArgumentException | InterruptedException | JsonParseException e) {
            // InterruptedException comes from the one-second sleep in retryExchangeRequest, so an
            // interrupt during polling ends the whole poll as an ApiError instead of propagating.
            return new ApiResult<>((new ApiError(e, "XBox home exchange request failed: path " + path)));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * Sends an empty POST to endpoint/path/keepalive; the callback is invoked only on failure, so
     * a successful keep-alive produces no callback at all.
     */
    public static void sendKeepAlive(final String xcloudToken, final String consoleIceSdpEndpoint, final String path, final ResponseCallback callback) {
        Request request = null;
        Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder.url(consoleIceSdpEndpoint + "/" + path + "/keepalive");
            builder.header("Authorization", "Bearer " + xcloudToken);
            // The body is an empty string but still carries the JSON media type.
            builder.post(RequestBody.create("", MediaType.get("application/json; charset=utf-8")));
            request = builder.build();

            OkHttpClient client = new OkHttpClient(new OkHttpClient.Builder());
            response = client.newCall(request).execute();
            // On a 2xx reply the method just closes the response and returns.
            if (!response.isSuccessful()) {
                ApiError error = new ApiError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox keep alive request failed");
                callback.onResult(error);
            }
        } catch (IOException | IllegalArgumentException e) {
            ApiError error = new ApiError(e, "XBox keep alive request failed");
            callback.onResult(error);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * POSTs the local ICE candidates to endpoint/path/ice and, if that succeeds, polls the same
     * /ice path for the console's candidates.
     */
    public static ApiResult sendIceCandidates(String xcloudToken, String consoleIceSdpEndpoint, String path, ArrayList candidates) {
        Request request = null;
        Response response = null;

        try {
            // Serialization happens first, so the body's format is fixed by toIceCandidatesJson
            // rather than by Gson's default mapping of the request object.
            final String iceCandidatesJson = toIceCandidatesJson(new XBoxIceOfferRequest("iceCandidate", candidates));
            final Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(consoleIceSdpEndpoint + "/" + path + "/ice");
            httpRequestBuilder.header("Authorization", "Bearer " + xcloudToken);

            httpRequestBuilder.post(RequestBody.create(iceCandidatesJson, MediaType.get("application/json; charset=utf-8")));
            request = httpRequestBuilder.build();

            response = new OkHttpClient(new OkHttpClient.Builder()).newCall(request).execute();
            if (response.isSuccessful()) {
                // The poll starts at depth 0 and, once the POST has succeeded, can block for up to
                // about ten seconds of sleeps plus request time.
                return sendExchangeRequest(xcloudToken, consoleIceSdpEndpoint, 0, path + "/ice");
            }
            return new ApiResult<>((new ApiError(new ResponseException("Response code was not successful"), "XBox home ice candidate offer request failed")));
        } catch (IOException | IllegalArgumentException e) {
            Logger.error("An exception occurred while sending ice candidates", e);

            return new ApiResult<>((new ApiError(e, "XBox home ice candidate offer request failed")));
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    /**
     * POSTs the local SDP offer to endpoint/path/sdp, then polls endpoint/path/sdp for the
     * console's answer.
     */
    public static ApiResult sendSdpOffer(String xcloudToken, String consoleIceSdpEndpoint, String path, String sdpOffer) {
        Request request = null;
        Response response = null;

        try {
            GsonBuilder builder = new GsonBuilder();
            builder.disableHtmlEscaping();
            final String sdpOfferJson = builder.create().toJson(XBoxSdpRequest.buildStandardXBoxSdpRequest(sdpOffer));
            final Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(consoleIceSdpEndpoint + "/" + path + "/sdp");
            httpRequestBuilder.header("Authorization", "Bearer " + xcloudToken);

            httpRequestBuilder.post(RequestBody.create(sdpOfferJson, MediaType.get("application/json; charset=utf-8")));

            request = httpRequestBuilder.build();

            response = new OkHttpClient(new OkHttpClient.Builder()).newCall(request).execute();
            if (response.isSuccessful()) {
                // The result of the poll becomes this method's result, so a caller gets back
                // either the exchange answer or the poll's error.
                return sendExchangeRequest(xcloudToken, consoleIceSdpEndpoint, 0, path.concat("/sdp"));
            }
        } catch (IOException | IllegalArgumentException e) {
            return new ApiResult<>((new ApiError(e, "XBox home sdp offer request failed")));
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return new ApiResult<>((new ApiError(new ResponseException("Response code was not successful, response code: " + response.code()), "XBox home sdp offer request failed")));
    }

    /**
     * Performs a single GET of endpoint/serverId/state with no polling and parses the body into
     * XBoxStateResult.
     */
    public static ApiResult fetchConsoleState(String xcloudToken, String consoleStateEndpoint, String serverId) {
        Request request = null;
        Response response = null;

        ApiResult<XBoxStateResult> xBoxLoginResponseApiResult = null;
        try {
            final Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(consoleStateEndpoint + "/" + serverId + "/state");
            httpRequestBuilder.header("Authorization", "Bearer " + xcloudToken);
            httpRequestBuilder.method("GET", null);

            request = httpRequestBuilder.build();

            response = new OkHttpClient(new OkHttpClient.Builder()).newCall(request).execute();
            if (response.isSuccessful()) {
                final ResponseBody body = response.body();
                final String bodyResult;

                if(body == null)
                    bodyResult = "";
                else
                    bodyResult = body.string();

                final Gson gson = (new GsonBuilder()).create();
                // An empty body is passed straight to Gson, which yields a null payload rather
                // than an error.
                return new ApiResult<>(((XBoxStateResult) gson.fromJson(bodyResult, XBoxStateResult.class)));
            }
            // Non-2xx replies are turned into an error result here; the response itself is closed
            // in the finally block before the result is returned.
            xBoxLoginResponseApiResult = new ApiResult<>((new ApiError(new ResponseException("Response code was not successful"), "XBox home get state request failed")));
        } catch (IOException | IllegalArgumentException | JsonParseException e) {
            xBoxLoginResponseApiResult = new ApiResult<>((new ApiError(e, "XBox home get state request failed")));
        } finally {
            if (response != null) {
                response.close();
            }
        }
        return xBoxLoginResponseApiResult;
    }

    /**
     * Builds a fixed device-description JSON with mobile-style app, hardware, OS and a 1920x1080
     * display at density 1; no argument changes it, and backslashes are stripped as in
     * buildXhomeTokenJson.
     */
    public static String buildMobileDeviceJson() throws JSONException {
        return ((new JSONObject())
                .put("appInfo", new JSONObject()
                        .put("env", new JSONObject()
                                .put("clientAppId", "a:com.microsoft.xboxone.smartglass")
                                .put("clientAppType", "native")
                                .put("clientAppVersion", "2502.1.1")
                                .put("clientSdkVersion", "8.5.3")
                                .put("httpEnvironment", "prod")
                                .put("sdkInstallId", "")))
                .put("dev", new JSONObject()
                        .put("hw", new JSONObject()
                                .put("make", "Google")
                                .put("model", "Pixel 9")
                                .put("sdktype", "native"))
                        .put("os", new JSONObject()
                                .put("name", "Android")
                                .put("ver", "2-SP1A.210812.016.C2-31"))
                        .put("displayInfo", new JSONObject()
                                .put("dimensions", new JSONObject()
                                        .put("widthInPixels", 1920)
                                        .put("heightInPixels", 1080))
                                .put("pixelDensity", new JSONObject()
                                        .put("dpiX", 1)
                                        .put("dpiY", 1)))))
                .toString()
                .replaceAll("\\\\", "");
    }

    /**
     * Same shape as buildMobileDeviceJson but with desktop values; the two differ only in the
     * string fields under appInfo.env, dev.hw and dev.os.
     */
    public static String buildWindowsDeviceJson() throws JSONException {
        return ((new JSONObject())
                .put("appInfo", new JSONObject()
                        .put("env", new JSONObject()
                                .put("clientAppId", "Microsoft.GamingApp")
                                .put("clientAppType", "native")
                                .put("clientAppVersion", "2502.1001.6.0")
                                .put("clientSdkVersion", "8.5.3")
                                .put("httpEnvironment", "prod")
                                .put("sdkInstallId", "")))
                .put("dev", new JSONObject()
                        .put("hw", new JSONObject()
                                .put("make", "Micro-Star International Co., Ltd.")
                                .put("model", "GS66 Stealth 10SGS")
                                .put("sdktype", "native"))
                        .put("os", new JSONObject()
                                .put("name", "Windows 10 Pro")
                                .put("ver", "19041.1.amd64fre.vb_release.191206-1406"))
                        .put("displayInfo", new JSONObject()
                                .put("dimensions", new JSONObject()
                                        .put("widthInPixels", 1920)
                                        .put("heightInPixels", 1080))
                                .put("pixelDensity", new JSONObject()
                                        .put("dpiX", 1)
                                        .put("dpiY", 1)))))
                .toString()
                .replaceAll("\\\\", "");
    }

    /**
     * Builds the session-start body: empty titleId and systemUpdateGroup, a fixed settings block,
     * the given console id as serverId and an empty fallbackRegionNames array.
     */
    public static String buildSessionSettingsJson(String consoleId) throws JSONException {
        return ((new JSONObject())
                .put("titleId", "")
                .put("systemUpdateGroup", "")
                .put("settings", new JSONObject()
                        .put("nanoVersion", "V3;WebrtcTransport.dll")
                        .put("enableTextToSpeech", false)
                        .put("highContrast", 0)
                        .put("locale", "en-US")
                        .put("useIceConnection", false)
                        .put("timezoneOffsetMinutes", 120)
                        .put("sdkType", "web")
                        .put("osName", "windows")))
                .put("serverId", consoleId)
                .put("fallbackRegionNames", new JSONArray())
                .toString()
                .replaceAll("\\\\", "");
    }

    /**
     * Produces {"candidates":[...]} in which each candidate is itself a JSON string, not a nested
     * object, followed by a final end marker. For one candidate the output is
     * {"candidates":["{\"candidate\":\"c\",\"sdpMid\":\"0\",\"sdpMLineIndex\":0}","a=end-of-candidates"]}.
     */
    public static String toIceCandidatesJson(XBoxIceOfferRequest iceOfferRequest) {
        GsonBuilder builder = new GsonBuilder(); // Google Gson library
        builder.disableHtmlEscaping();
        Gson gson = builder.create();
        JsonArray jsonArray = new JsonArray();
        Iterator<XBoxIceOfferRequest.IceCandidate> iterator = iceOfferRequest.getCandidate().iterator();
        while (true) {
            boolean hasNext = iterator.hasNext();
            if (!hasNext) {
                break;
            }
            XBoxIceOfferRequest.IceCandidate candidate = iterator.next();
            JsonObject obj = new JsonObject();
            String candidatecandidate = candidate.getCandidate();
            // A null candidate or sdpMid is written as JSON null, so the key is kept in the object
            // rather than dropped.
            obj.add("candidate", candidatecandidate == null ? JsonNull.INSTANCE : new JsonPrimitive(candidatecandidate));

            String candidateSdpMid = candidate.getSdpMid();
            obj.add("sdpMid", candidateSdpMid == null ? JsonNull.INSTANCE : new JsonPrimitive(candidateSdpMid));

            Integer candidateSdpMLineIndex = candidate.getSdpMLineIndex();
            obj.add("sdpMLineIndex", new JsonPrimitive(candidateSdpMLineIndex));

            // each candidate is added as a serialized JSON string
            String candidateJson = gson.toJson(obj);
            // Adding a string primitive makes Gson escape the quotes again at the outer level,
            // which is what gives the doubly-encoded form shown above.
            jsonArray.add(candidateJson == null ? JsonNull.INSTANCE : new JsonPrimitive(candidateJson));
        }

        // The marker is added even when there are no candidates, so an empty list still yields
        // ["a=end-of-candidates"].
        jsonArray.add(new JsonPrimitive("a=end-of-candidates"));

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("candidates", jsonArray);

        return gson.toJson(jsonObject);
    }

    /**
     * Creates the shared client on first use; the check-then-assign has no lock.
     */
    public static XboxHomeClient getInstance() {
        if(instance == null) {
            instance = new XboxHomeClient();
        }

        return instance;
    }

    /**
     * Either gives up or waits one second and polls again with depth + 1. Tracing a console that
     * keeps answering 204: depths 0 through 9 each log and sleep, the call at depth 10 gets 204
     * again and this method returns the timeout error, giving 11 GETs and about 10 seconds of
     * waiting.
     */
    public static ApiResult retryExchangeRequest(final String xcloudToken, final String consoleIceSdpEndpoint, final int depth, final String path) throws InterruptedException {
        if(depth >= 10) {
            return new ApiResult<>((new ApiError(new ResponseException("Response payload was missing and request is timing out"), MathUtil.concat("XBox home exchange request failed, path ", path))));
        }
        // The log numbers retries from 1, so the first wait prints "Retry 1/10".
        Logger.log(new Object[]{depth + 1, path}, "Retry {}/10: Exchange not ready at path '{}'. Waiting 1 second before retrying...");
        // Thread.sleep can throw InterruptedException, which reaches the catch block in
        // sendExchangeRequest.
        Thread.sleep(1000L);
        return sendExchangeRequest(xcloudToken, consoleIceSdpEndpoint, depth + 1, path);
    }
}
