/*
 * Holds either a value or an ApiError, chosen by which constructor is used; the other field is set
 * to null.
 */
package com.bellarex.xboxremoteplay.web.api.data;

public class ApiResult<T>
{
    public final T result;
    public final ApiError error;

    public ApiResult(T result)
    {
        this.result = result;
        error = null;
    }
    public ApiError getError()
    {
        return error;
    }
    public T getResult()
    {
        return result;
    }

    public ApiResult(ApiError error)
    {
        this.error = error;
        result = null;
    }

    /**
     * Also returns false when the value itself is null, even with no error.
     */
    public boolean wasSuccessful()
    {
        return error == null && result != null;
    }
}
