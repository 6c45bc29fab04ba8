package app.xbox.tasks;

import G1.A_2;
import G1.s_2;
import G1.t_2;
import G1.v_2;
import G1.x_2;
import G1.y_2;

import app.network.ResponseException;
import app.tasks.ResponseCallback;
import app.util.ResultCallback;

import com.google.gson.GsonBuilder;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XHomePlaySessionResult;
import com.bellarex.xbxplay.HomePlaySessionCallback;

import java.io.IOException;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Sends the session settings with a bearer token and a device-info header. It then hands either
 * the parsed result or an ApiError to one callback, on the thread that runs it.
 */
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

    public HomePlaySessionTask(XboxHomeClient client, String baseUrl, String path, String payload, String token, boolean useAltDeviceInfo, ResponseCallback errorCallback, HomePlaySessionCallback successCallback)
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
                y_2 httpResponse = null;
                try
                {
                    //create json
                     String deviceInfo;
                    // The same device string is sent as both X-MS-Device-Info and User-Agent.
                    if(homePlaySessionTask.useAltDeviceInfo) {
                        deviceInfo = XboxHomeClient.buildWindowsDeviceJson();
                    }
                    else {
                        deviceInfo = XboxHomeClient.buildMobileDeviceJson();
                    }

                    String json = XboxHomeClient.buildSessionSettingsJson(payload);

                    v_2.a_2 httpRequestBuilder = new v_2.a_2();
                    httpRequestBuilder.g(baseUrl + "/" + path);
                    httpRequestBuilder.a("Authorization", "Bearer " + token);
                    httpRequestBuilder.a("X-MS-Device-Info", deviceInfo);
                    httpRequestBuilder.a("User-Agent", deviceInfo);
                    httpRequestBuilder.a("Host", baseUrl.replace("http://", "").replace("https://", ""));
                    Pattern pattern = s_2.c;
                    httpRequestBuilder.e(x_2.c(json, s_2.a_2.a("application/json; charset=utf-8")));
                    v_2 httpRequest = httpRequestBuilder.b();
                    t_2 httpClient = new t_2(new t_2.a_2());
                    httpResponse = httpClient.a(httpRequest).c();
                    // Only a successful status is parsed. Any other code becomes a
                    // ResponseException carrying that code, and the body is left unread.
                    if (httpResponse.s())
                    {
                        A_2 body = httpResponse.m;
                        if(body != null) {
                            // A missing body leaves content empty, and the parser then receives
                            // that empty string.
                            content = body.u();
                        }

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        XHomePlaySessionResult jsonData = (XHomePlaySessionResult) gsonBuilder.a().b(XHomePlaySessionResult.class, content);
                        result = new ApiResult<>(jsonData);
                    }
                    else
                    {
                        ResponseException responseException = new ResponseException("Response code was not successful, response code: " +  httpResponse.j);
                        result = new ApiResult<>(new ApiError(responseException, "XBox home play request failed"));
                    }
                }
                catch (IOException | IllegalArgumentException | JSONException exc)
                {
                    // These failures get the same ApiError message as a bad status, so callers see
                    // one error path.
                    Throwable error = exc;
                    result = new ApiResult<>(new ApiError(error, "XBox home play request failed"));
                }
                finally
                {
                    // Closed on every path, after the body has already been read into content.
                    if(httpResponse != null) {
                        httpResponse.close();
                    }
                }

                // Callbacks run after the response is closed and outside the try. An exception
                // they throw is therefore not reported as a request failure.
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
