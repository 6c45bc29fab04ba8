/*
 * A ResultCallback that holds one payload and a selector; on accept it casts its argument to
 * WebRtcClientListener and passes both to a static notify helper.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import app.util.ResultCallback;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class WebRtcPayloadListenerAction implements ResultCallback {
    public final int selector;
    public final Object payload;

    public WebRtcPayloadListenerAction(int selector, Object payload) {
        this.selector = selector;
        this.payload = payload;
    }

    @Override
    public final void accept(Object obj) {
        int selector = this.selector;
        Object payload = this.payload;
        // The selector fixes the payload type: 0 expects a WebRtcClient$4, 1 an IceCandidate, 2 an
        // IceCandidate array, and any other value a PeerConnectionState. A payload that does not
        // match its selector fails its cast with ClassCastException.
        switch (selector) {
            case 0 :
                WebRtcClient$4.notifySessionDescriptionSuccessListener((WebRtcClient$4) payload, (WebRtcClientListener) obj);
                return;
            case 1 :
                WebRtcClient.notifyIceCandidateListener((IceCandidate) payload, (WebRtcClientListener) obj);
                return;
            case 2 :
                WebRtcClient.notifyIceCandidatesRemovedListener((IceCandidate[]) payload, (WebRtcClientListener) obj);
                return;
            default :
                WebRtcClient.notifyConnectionStateListener((PeerConnection.PeerConnectionState) payload, (WebRtcClientListener) obj);
        }
    }
}
