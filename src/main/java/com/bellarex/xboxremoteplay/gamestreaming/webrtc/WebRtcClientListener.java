/*
 * Callbacks a WebRTC client raises to its user: new and removed ICE candidates, connection state
 * changes, session description success or error, and remote play not being initialized.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public interface WebRtcClientListener {
    void onIceCandidate(IceCandidate iceCandidate);

    void onConnectionChange(PeerConnection.PeerConnectionState newState);

    void onSessionDescription(SessionDescription sessionDescription);

    void onSessionDescriptionError(String error);

    void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

    void onRemotePlayNotInitialized();
}
