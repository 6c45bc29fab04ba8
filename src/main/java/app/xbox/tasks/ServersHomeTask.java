package app.xbox.tasks;

import G1.A_2;
import G1.t_2;
import G1.v_2;
import G1.y_2;

import app.network.ResponseException;
import app.util.ResultCallback;

import com.google.gson.GsonBuilder;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;

import java.io.IOException;

/**
 * Fetches baseUrl + /v6/servers/home with a bearer token. It hands the parsed result or an
 * ApiError to one of two callbacks.
 */
public final class ServersHomeTask implements Runnable
{
    public final XboxHomeClient client;
    public final String token;
    public final String baseUrl;
    public final ResultCallback errorCallback;
    public final ResultCallback successCallback;

    public ServersHomeTask(XboxHomeClient client, String token, String url, ResultCallback errorCallback, ResultCallback successCallback)
    {
        this.client = client;
        this.token = token;
        this.baseUrl = url;
        this.errorCallback = errorCallback;
        this.successCallback = successCallback;
    }

    @Override
    public final void run()
    {
        String token = this.token;
        String baseUrl = this.baseUrl;
        ResultCallback errorCallback = this.errorCallback;
        ResultCallback successCallback = this.successCallback;
        y_2 httpResponse = null;
        ApiResult result;
        try
        {
            v_2.a_2 httpRequestBuilder = new v_2.a_2();
            httpRequestBuilder.g(baseUrl + "/v6/servers/home");
            // The content type is set as a header because this GET carries no body.
            httpRequestBuilder.a("content-type", "application/json; charset=utf-8");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Bearer ");
            stringBuilder.append(token);
            httpRequestBuilder.a("Authorization", stringBuilder.toString());
            httpRequestBuilder.d("GET", null);
            v_2 httpRequest = httpRequestBuilder.b();
            t_2 httpClient = new t_2(new t_2.a_2());
            y_2 httpResponse2 = httpClient.a(httpRequest).c();
            // Assigned only once the call returns, so if the call throws there is nothing to
            // close.
            httpResponse = httpResponse2;

            // Non-success codes are not parsed; they become a ResponseException that includes the
            // code.
            if (httpResponse2.s())
            {
                String content = "";
                A_2 body = httpResponse2.m;

                if (body != null) {
                    content = body.u();
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                XBoxServerHomeResult jsonData = (XBoxServerHomeResult) gsonBuilder.a().b(XBoxServerHomeResult.class, content);
                ApiResult data = new ApiResult<>(jsonData);
                result = data;
            }
            else
            {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("Response code was not successful, response code: ");
                stringBuilder2.append(httpResponse2.j);
                ResponseException responseException = new ResponseException(stringBuilder2.toString());
                ApiError result2 = new ApiError(responseException, "XBox load servers home request failed");
                result = new ApiResult(result2);
            }
        }
        catch (IOException | IllegalArgumentException exc)
        {
            // Only IOException and IllegalArgumentException become an ApiError. Other runtime
            // exceptions leave run() after the finally block closes the response.
            Throwable error = exc;
            ApiError result3 = new ApiError(error, "XBox load servers home request failed");
            result = new ApiResult(result3);
        }
        finally
        {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }

        // Callbacks run after the response is closed, and exactly one of them is called per run.
        if (!result.wasSuccessful())
        {
            ApiError data = result.error;
            errorCallback.onResult(data);
        }
        else
        {
            XBoxServerHomeResult data = (XBoxServerHomeResult)result.result;
            successCallback.onResult(data);
        }
    }
}
