/*
 * A ResultCallback that takes a WebRtcClientListener and fires one notification that carries no
 * payload, chosen by a fixed selector.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import app.util.ResultCallback;

public final class WebRtcListenerAction implements ResultCallback {
    public final int selector;

    public WebRtcListenerAction(int selector) {
        this.selector = selector;
    }

    // The selector picks which listener notification this action performs.
    @Override
    public final void onResult(Object obj) {
        int selector = this.selector;
        WebRtcClientListener webRtcClientListener = (WebRtcClientListener) obj;
        // Selector 0 reports a FAILED connection state; any other value, for example 1, calls
        // onRemotePlayNotInitialized.
        switch (selector) {
            case 0 :
                webRtcClientListener.onConnectionChange(org.webrtc.PeerConnection.PeerConnectionState.FAILED);
                return;
            default:
                webRtcClientListener.onRemotePlayNotInitialized();
                return;
        }
    }
}
