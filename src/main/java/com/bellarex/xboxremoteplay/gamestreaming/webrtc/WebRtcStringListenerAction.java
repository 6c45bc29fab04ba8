/*
 * A ResultCallback that holds a string and a selector and passes both to one of two static error
 * helpers along with the listener it is given.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc;

import app.util.ResultCallback;

public final class WebRtcStringListenerAction  implements ResultCallback {
    public final int selector;
    public final String value;

    /**
     * The value comes before the selector here, the reverse of WebRtcPayloadListenerAction's
     * constructor.
     */
    public WebRtcStringListenerAction(String value, int selector) {
        this.selector = selector;
        this.value = value;
    }

    @Override
    public final void accept(Object obj) {
        int selector = this.selector;
        String value = this.value;
        WebRtcClientListener webRtcClientListener = (WebRtcClientListener) obj;

        // Selector 0 goes to WebRtcClient$3.notifySessionDescriptionErrorListener; every other
        // value goes to WebRtcClient$4.notifySetErrorListener.
        switch (selector) {
            case 0 :
                WebRtcClient$3.notifySessionDescriptionErrorListener(value, webRtcClientListener);
                return;

            default :
                WebRtcClient$4.notifySetErrorListener(value, webRtcClientListener);
                return;
        }
    }
}
