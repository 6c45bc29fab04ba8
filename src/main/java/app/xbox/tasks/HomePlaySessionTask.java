/*
 * Sends one authenticated POST that sets up a play session and passes the outcome to the success
 * or the error callback. run builds device-info and session-settings JSON with the client class's
 * static helpers, then posts the settings to baseUrl/path with a bearer token. A successful body
 * is parsed by Gson into the session result type. A non-success status or a caught exception
 * becomes an ApiError for errorCallback. The response is closed before either callback runs, and
 * the call is synchronous, so run blocks its thread until the server answers.
 */
package app.xbox.tasks;

import okhttp3.ResponseBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.network.ResponseException;
import app.util.ResultCallback;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XHomePlaySessionResult;

import java.io.IOException;

import org.json.JSONException;

public final class HomePlaySessionTask implements Runnable
{
    public final XboxHomeClient client;
    public final ResultCallback errorCallback;
    public final ResultCallback successCallback;
    public final String baseUrl;
    public final String path;
    public final String payload;
    public final String token;
    public final boolean useAltDeviceInfo;

    public HomePlaySessionTask(XboxHomeClient client, String baseUrl, String path, String payload, String token, boolean useAltDeviceInfo, ResultCallback errorCallback, ResultCallback successCallback)
    {
        this.client = client;
        this.baseUrl = baseUrl;
        this.path = path;
        this.payload = payload;
        this.token = token;
        this.useAltDeviceInfo = useAltDeviceInfo;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public final void run()
    {
            String baseUrl = this.baseUrl;
            String path = this.path;
            String payload = this.payload;
            String token = this.token;
            HomePlaySessionTask homePlaySessionTask = this;
            String content = "";

            {
                ApiResult result;
                Response httpResponse = null;
                try
                {
                    //create json
                     String deviceInfo;
                    // When useAltDeviceInfo is true, buildWindowsDeviceJson is used; otherwise
                    // buildMobileDeviceJson.
                    if(homePlaySessionTask.useAltDeviceInfo) {
                        deviceInfo = XboxHomeClient.buildWindowsDeviceJson();
                    }
                    else {
                        deviceInfo = XboxHomeClient.buildMobileDeviceJson();
                    }

                    String json = XboxHomeClient.buildSessionSettingsJson(payload);

                    Request.Builder httpRequestBuilder = new Request.Builder();
                    httpRequestBuilder.url(baseUrl + "/" + path);
                    httpRequestBuilder.addHeader("Authorization", "Bearer " + token);
                    // The same device-info JSON goes out both as this header and as User-Agent.
                    httpRequestBuilder.addHeader("X-MS-Device-Info", deviceInfo);
                    httpRequestBuilder.addHeader("User-Agent", deviceInfo);
                    httpRequestBuilder.addHeader("Host", baseUrl.replace("http://", "").replace("https://", ""));
                    // OkHttp requires a body for POST, so the settings JSON is sent as UTF-8
                    // application/json.
                    httpRequestBuilder.post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8")));
                    Request httpRequest = httpRequestBuilder.build();
                    // A new client is built on every run, so tasks share no connection pool.
                    OkHttpClient httpClient = new OkHttpClient(new OkHttpClient.Builder());
                    httpResponse = httpClient.newCall(httpRequest).execute();
                    if (httpResponse.isSuccessful())
                    {
                        ResponseBody body = httpResponse.body();
                        // A missing body leaves content empty. Gson returns null for an empty
                        // string, so successCallback can receive null.
                        if(body != null) {
                            content = body.string();
                        }

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        XHomePlaySessionResult jsonData = (XHomePlaySessionResult) gsonBuilder.create().fromJson(content, XHomePlaySessionResult.class);
                        result = new ApiResult<>(jsonData);
                    }
                    else
                    {
                        // A non-2xx status becomes an ApiError that carries the code; it is not
                        // thrown as an exception.
                        ResponseException responseException = new ResponseException("Response code was not successful, response code: " +  httpResponse.code());
                        result = new ApiResult<>(new ApiError(responseException, "XBox home play request failed"));
                    }
                }
                catch (IOException | IllegalArgumentException | JSONException | JsonParseException exc)
                {
                    // IllegalArgumentException covers a URL or header value that the request
                    // builder rejects. JsonParseException covers a body that does not match the
                    // result class.
                    Exception error = exc;
                    result = new ApiResult<>(new ApiError(error, "XBox home play request failed"));
                }
                finally
                {
                    // This runs on every path, including after a caught exception, so the
                    // connection is always released.
                    if(httpResponse != null) {
                        httpResponse.close();
                    }
                }

                // Callbacks run outside the try, so an exception thrown by a callback is not
                // turned into an ApiError.
                if (!result.wasSuccessful())
                {
                    ApiError error = result.error;
                    homePlaySessionTask.errorCallback.onResult(error);
                }
                else
                {
                     XHomePlaySessionResult data = (XHomePlaySessionResult)result.result;
                     homePlaySessionTask.successCallback.onResult(data);
                }
             }
    }
}
