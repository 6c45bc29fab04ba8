/*
 * Fetches the home server list with one authenticated GET to baseUrl + "/v6/servers/home". The
 * Gson-parsed reply goes to successCallback, and an ApiError goes to errorCallback. The steps
 * match the session POST task except that there is no request body, so no JSONException is caught.
 * The request runs synchronously on the calling thread, and the response is closed before any
 * callback fires.
 */
package app.xbox.tasks;

import okhttp3.ResponseBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import app.network.ResponseException;
import app.util.ResultCallback;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.bellarex.xboxremoteplay.web.api.data.ApiError;
import com.bellarex.xboxremoteplay.web.api.data.ApiResult;
import com.bellarex.xboxremoteplay.web.api.data.XBoxServerHomeResult;

import java.io.IOException;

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
        Response httpResponse = null;
        ApiResult result;
        try
        {
            Request.Builder httpRequestBuilder = new Request.Builder();
            httpRequestBuilder.url(baseUrl + "/v6/servers/home");
            // This content-type header is sent even though a GET carries no body.
            httpRequestBuilder.addHeader("content-type", "application/json; charset=utf-8");
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Bearer ");
            stringBuilder.append(token);
            httpRequestBuilder.addHeader("Authorization", stringBuilder.toString());
            // GET must be given a null body, because OkHttp rejects a body for this method.
            httpRequestBuilder.method("GET", null);
            Request httpRequest = httpRequestBuilder.build();
            // A fresh client is built per run, so no connection pool is shared.
            OkHttpClient httpClient = new OkHttpClient(new OkHttpClient.Builder());
            Response httpResponse2 = httpClient.newCall(httpRequest).execute();
            // Keeping the response in the outer variable lets the finally block close it even if
            // parsing fails.
            httpResponse = httpResponse2;

            if (httpResponse2.isSuccessful())
            {
                String content = "";
                ResponseBody body = httpResponse2.body();

                // Without a body, content stays empty and Gson yields null, which is then passed
                // on as a successful result.
                if (body != null) {
                    content = body.string();
                }
                GsonBuilder gsonBuilder = new GsonBuilder();
                XBoxServerHomeResult jsonData = (XBoxServerHomeResult) gsonBuilder.create().fromJson(content, XBoxServerHomeResult.class);
                ApiResult data = new ApiResult<>(jsonData);
                result = data;
            }
            else
            {
                // A non-success status code is reported as an ApiError with the code in its
                // message, not thrown as an exception.
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("Response code was not successful, response code: ");
                stringBuilder2.append(httpResponse2.code());
                ResponseException responseException = new ResponseException(stringBuilder2.toString());
                ApiError result2 = new ApiError(responseException, "XBox load servers home request failed");
                result = new ApiResult(result2);
            }
        }
        catch (IOException | IllegalArgumentException | JsonParseException exc)
        {
            // IOException covers network failures, IllegalArgumentException covers a rejected URL
            // or header, and JsonParseException covers a body that does not match the result
            // class.
            Exception error = exc;
            ApiError result3 = new ApiError(error, "XBox load servers home request failed");
            result = new ApiResult(result3);
        }
        finally
        {
            // Runs on both the success and the failure paths, so the response is released before
            // any callback.
            if (httpResponse != null) {
                httpResponse.close();
            }
        }

        // Callbacks are invoked outside the try, so an exception from a callback is not caught or
        // converted here.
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
