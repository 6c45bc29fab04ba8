/*
 * Shared base for the WebRTC data channel observers: it caches the channel state reported through
 * state-change callbacks and lets subclasses send only while that cached state is OPEN. A send in
 * any other state is logged and the buffer dropped.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel;

import app.logging.Logger;

import java.util.Objects;

import org.webrtc.DataChannel;

public abstract class BaseChannel implements DataChannel.Observer {

    private final DataChannel dataChannel;

    private DataChannel.State currentState;

    public BaseChannel(DataChannel dataChannel) {
        this.dataChannel = dataChannel;
        // Starts as CLOSED, so send refuses everything until the first onStateChange callback
        // reports the real state.
        this.currentState = DataChannel.State.CLOSED;
    }

    @Override
    public void onBufferedAmountChange(long l) {}

    /**
     * No-op default; InputChannelObserver overrides it to stop its thread and executor.
     */
    public void closeChannel() {}

    public DataChannel.State getCurrentState() {
        return currentState;
    }

    @Override
    public void onStateChange() {
        Logger.info(new Object[]{dataChannel.label(), dataChannel.state()}, "[WebRtc channel]: on state changed, channel {}, state {}");
        currentState = dataChannel.state();
    }

    public void send(DataChannel.Buffer buffer) {
        // Checks the cached state, not a fresh dataChannel.state(), so a send racing a state
        // change follows whatever the last callback recorded.
        if (Objects.equals(DataChannel.State.OPEN, currentState)) {
            dataChannel.send(buffer);
        } else {
            Logger.warn(new Object[]{dataChannel.label(), dataChannel.state()}, "[WebRtc channel]: channel was not open upon sending, channel {}, state {}");
        }
    }

}
