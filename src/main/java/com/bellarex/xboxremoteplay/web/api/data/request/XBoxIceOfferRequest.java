/*
 * Holds a message type and a list of candidate entries copied from WebRTC candidates at
 * construction. Each entry pairs the candidate line with its media id and line index.
 */
package com.bellarex.xboxremoteplay.web.api.data.request;

import java.util.ArrayList;
import java.util.List;

/**
 * The local ICE candidates in the console's line form ("a=candidate:..."), in the order given.
 */
public class XBoxIceOfferRequest
{
    private final String messageType;
    private final List<IceCandidate> candidate;

    public XBoxIceOfferRequest(String messageType, List<org.webrtc.IceCandidate> candidates)
    {
        this.messageType = messageType;
        this.candidate = new ArrayList<>();
        // Prefixes "a=" to each candidate's SDP text, so "candidate:1 1 UDP ..." becomes
        // "a=candidate:1 1 UDP ...". An empty input gives an empty list.
        for (org.webrtc.IceCandidate iceCandidate : candidates)
            this.candidate.add(new IceCandidate("a=" + iceCandidate.sdp, iceCandidate.sdpMid, iceCandidate.sdpMLineIndex));
    }

    public List<IceCandidate> getCandidate()
    {
        return candidate;
    }

    public String getMessageType()
    {
        return messageType;
    }

    public static class IceCandidate
    {
        private final String candidate;
        private final String sdpMid;
        /**
         * Boxed from the WebRTC int index when the outer constructor builds the entry.
         */
        private final Integer sdpMLineIndex;

        public IceCandidate(String candidate, String sdpMid, Integer sdpMLineIndex)
        {
            this.candidate = candidate;
            this.sdpMid = sdpMid;
            this.sdpMLineIndex = sdpMLineIndex;
        }

        public String getCandidate()
        {
            return candidate;
        }

        public String getSdpMid()
        {
            return sdpMid;
        }

        public Integer getSdpMLineIndex()
        {
            return sdpMLineIndex;
        }
    }
}
