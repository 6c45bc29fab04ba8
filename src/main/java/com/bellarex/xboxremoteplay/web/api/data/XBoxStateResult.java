/*
 * Holds a state string, an int detailed state and error details, all returned exactly as stored.
 */
package com.bellarex.xboxremoteplay.web.api.data;

import com.bellarex.xboxremoteplay.web.api.data.common.ErrorDetails;

public class XBoxStateResult
{
    private final String state;
    private final int detailedSessionState;
    private final ErrorDetails errorDetails;

    public XBoxStateResult(String state, int detailedSessionState, ErrorDetails errorDetails)
    {
        this.state = state;
        this.detailedSessionState = detailedSessionState;
        this.errorDetails = errorDetails;
    }

    public int getDetailedSessionState()
    {
        return detailedSessionState;
    }

    /**
     * Unlike the exchange result, there is no empty-details check here, so a non-null object may
     * still carry no code or message.
     */
    public ErrorDetails getErrorDetails()
    {
        return errorDetails;
    }

    public String getState()
    {
        return state;
    }
}
