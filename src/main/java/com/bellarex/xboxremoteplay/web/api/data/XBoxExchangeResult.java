/*
 * Holds an exchange response string alongside optional error details.
 */
package com.bellarex.xboxremoteplay.web.api.data;

import com.bellarex.xboxremoteplay.web.api.data.common.ErrorDetails;

public class XBoxExchangeResult
{
    private final String exchangeResponse;
    private final ErrorDetails errorDetails;

    public XBoxExchangeResult(String exchangeResponse, ErrorDetails errorDetails)
    {
        this.exchangeResponse = exchangeResponse;
        this.errorDetails = errorDetails;
    }

    /**
     * Returns null both when no details were given and when getCode and getMessage both return
     * null. An empty details object therefore reads the same as no error.
     */
    public ErrorDetails getErrorDetails()
    {
        if(errorDetails == null || (errorDetails.getCode() == null && errorDetails.getMessage() == null))
            return null;
        else
            return errorDetails;
    }

    public String getExchangeResponse()
    {
        return exchangeResponse;
    }
}
