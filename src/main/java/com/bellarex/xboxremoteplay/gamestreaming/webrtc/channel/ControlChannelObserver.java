/*
 * Drives the control data channel. Once the channel is open, startControlChannel sends two JSON
 * text messages: an authorization request, then a gamepad-added notice for gamepad index 0. Every
 * incoming text message is only logged. startControlChannel relies on BaseChannel's cached state,
 * so it must be called after the OPEN callback has arrived; before that it just logs a warning.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel;

import app.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.webrtc.DataChannel;

public class ControlChannelObserver extends BaseChannel {

    private static final String AUTH_REQUEST_MESSAGE = "{\"message\":\"authorizationRequest\",\"accessKey\":\"ACCESS_KEY_PLACEHOLDER\"}";
    private static final String GAMEPAD_MESSAGE = "{\"message\":\"gamepadChanged\",\"gamepadIndex\":0,\"wasAdded\":true}";

    public ControlChannelObserver(DataChannel dataChannel) {
        super(dataChannel);
    }

    public void startControlChannel() {
        DataChannel.State currentState = getCurrentState();
        if (Objects.equals(DataChannel.State.OPEN, currentState)) {
            // Both buffers are flagged non-binary so the peer receives them as text; the
            // authorization request is queued first and the gamepad notice second.
            send(new DataChannel.Buffer(ByteBuffer.wrap(AUTH_REQUEST_MESSAGE.getBytes(StandardCharsets.UTF_8)), false));
            send(new DataChannel.Buffer(ByteBuffer.wrap(GAMEPAD_MESSAGE.getBytes(StandardCharsets.UTF_8)), false));
        } else {
            Logger.warn(new Object[]{currentState}, "[WebRtc channel]: control channel failed to send initial start messages because channel was not open, channel state {}");
        }
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Binary frames are ignored; only text frames are decoded and logged.
        if (buffer.binary) {
            return;
        }

        byte[] stringBytes = new byte[buffer.data.limit()];
        buffer.data.get(stringBytes);
        String message = new String(stringBytes, StandardCharsets.UTF_8);
        Logger.info(new Object[]{message}, "[WebRtc channel]: control channel received message, message {}");
    }

}
