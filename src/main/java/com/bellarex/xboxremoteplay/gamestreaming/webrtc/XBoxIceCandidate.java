/*
 * A value type holding one ICE candidate's four fields, all kept as strings, including
 * sdpMLineIndex; the fields are final and have getters only.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import java.util.Objects;

public class XBoxIceCandidate {
    private final String candidate;
    private final String messageType;
    private final String sdpMLineIndex;
    private final String sdpMid;

    public XBoxIceCandidate(String candidate, String messageType, String sdpMLineIndex, String sdpMid) {
        this.candidate = candidate;
        this.messageType = messageType;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdpMid = sdpMid;
    }

    public String getCandidate() {
        return candidate;
    }

    public String getMessageType() {
        return messageType;
    }

    public String getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    /**
     * Requires the exact same class, so a subclass instance never equals a base instance; the four
     * fields are compared with Objects.equals, so two null fields count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XBoxIceCandidate that = (XBoxIceCandidate) o;
        return (Objects.equals(candidate, that.candidate) && Objects.equals(messageType, that.messageType) && Objects.equals(sdpMLineIndex, that.sdpMLineIndex) && Objects.equals(sdpMid, that.sdpMid));
    }

    /**
     * Hashes the same four fields that equals compares, so equal candidates always share a hash
     * code and work as map keys.
     */
    @Override
    public int hashCode() {
        return Objects.hash(candidate, messageType, sdpMLineIndex, sdpMid);
    }
}
