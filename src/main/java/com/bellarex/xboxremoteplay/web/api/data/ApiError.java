/*
 * Pairs an exception with a free-text note. Both are fixed at construction, and either may be null
 * because nothing checks them.
 */
package com.bellarex.xboxremoteplay.web.api.data;

public class ApiError
{
    private final Exception exception;
    private final String additionalInformation;

    public ApiError(Exception exception, String additionalInformation)
    {
        this.exception = exception;
        this.additionalInformation = additionalInformation;
    }

    public String getAdditionalInformation()
    {
        return additionalInformation;
    }

    public Exception getException()
    {
        return exception;
    }

    /**
     * The note is wrapped in single quotes, so a null note prints as 'null'.
     */
    @Override
    public String toString()
    {
        return "ApiError{" +
                "exception=" + exception +
                ", additionalInformation='" + additionalInformation + '\'' +
                '}';
    }
}
