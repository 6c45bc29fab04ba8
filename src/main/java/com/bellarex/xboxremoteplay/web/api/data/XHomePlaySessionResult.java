/*
 * Holds a play session's id, path and state, each set once by the constructor and returned exactly
 * as given, with no null handling.
 */
package com.bellarex.xboxremoteplay.web.api.data;

public class XHomePlaySessionResult
{
    private final String sessionId;
    private final String sessionPath;
    private final String state;

    public XHomePlaySessionResult(String sessionId, String sessionPath, String state)
    {
        this.sessionId = sessionId;
        this.sessionPath = sessionPath;
        this.state = state;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getSessionPath()
    {
        return sessionPath;
    }

    public String getState()
    {
        return state;
    }
}
