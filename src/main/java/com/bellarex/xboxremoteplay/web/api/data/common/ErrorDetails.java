package com.bellarex.xboxremoteplay.web.api.data.common;

/**
 * Error part of a state or exchange response. Code and message are kept as received and may be
 * null.
 */
public class ErrorDetails
{
    private final String code;
    private final String message;

    public ErrorDetails(String code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public String getCode()
    {
        return code;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        return "ErrorDetails{" +
                "code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
