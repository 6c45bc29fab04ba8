/*
 * Runs the message-channel handshake and then sends the client's configuration. When the cached
 * state turns OPEN, a Handshake JSON text message is sent. When a text message containing
 * HandshakeAck arrives, the listener is told, and six JSON messages follow in order: system UI
 * configuration, client app install id, orientation 0, touch input disabled, empty device
 * capabilities, and the stream dimensions built from the constructor's width and height.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel;

import app.math.MathUtil;

import app.logging.Logger;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

import org.webrtc.DataChannel;

public class MessageChannelObserver extends BaseChannel {

    private final MessageChannelHandshakeAckListener messageChannelHandshakeAckListener;

    /**
     * Used only in the dimensions message sent after the handshake ack.
     */
    private final int streamHeight;
    private final int streamWidth;

    private static final String TEMPLATE_MESSAGE = "{\"type\":\"Message\",\"content\":\"%s\",\"id\":\"%s\",\"target\":\"%s\",\"cv\":\"\"}";
    private static final String CLIENT_ID = "fcbbb5e2-ccee-3987-a2f4-cffb347f0643";
    /**
     * Sent once per transition to OPEN, with the fixed client id as its message id.
     */
    private static final String HANDSHAKE_MESSAGE = "{\"type\":\"Handshake\",\"version\":\"messageV1\",\"id\":\"" + CLIENT_ID + "\",\"cv\":\"\"}";

    private static final String HANDSHAKE_ACK_KEY = "HandshakeAck";

    public MessageChannelObserver(DataChannel dataChannel, int streamWidth, int streamHeight, MessageChannelHandshakeAckListener messageChannelHandshakeAckListener) {
        super(dataChannel);
        this.streamWidth = streamWidth;
        this.streamHeight = streamHeight;
        this.messageChannelHandshakeAckListener = messageChannelHandshakeAckListener;
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (buffer.binary) {
            return;
        }

        byte[] stringBytes = new byte[buffer.data.limit()];
        buffer.data.get(stringBytes);

        String message = new String(stringBytes, StandardCharsets.UTF_8);
        // A plain substring match: any text message containing the key counts as an ack, and each
        // such message repeats the listener call and all six sends.
        if (message.contains(HANDSHAKE_ACK_KEY)) {
            Logger.info(new Object[]{message}, "[WebRtc channel]: message channel received handshake ack. Message: {}");
            // The listener runs before any of the configuration messages are queued.
            messageChannelHandshakeAckListener.onReceivedHandshakeAck();

            // After the handshake ack, send the client configuration and characteristics
            String joinedSystemUI = MathUtil.join(
                    "{\"type\":\"Message\",\"content\":\"{\\\"version\\\":[0,1,0],\\\"systemUis\\\":[]}\",\"id\":\"",
                    UUID.randomUUID().toString(), "\",\"target\":\"/streaming/systemUi/configuration\",\"cv\":\"\"}");

            // Each message carries a fresh random UUID as its id and a target path naming the
            // setting; the content field holds JSON escaped inside a JSON string.
            send(new DataChannel.Buffer(ByteBuffer.wrap(joinedSystemUI.getBytes(StandardCharsets.UTF_8)), false));

            String joinedClienAppInstall = MathUtil.join(
                    "{\"type\":\"Message\",\"content\":\"{\\\"clientAppInstallId\\\":\\\"4b8f472d-2c82-40e8-895d-bcd6a6ec7e9b\\\"}\",\"id\":\"",
                    UUID.randomUUID().toString(), "\",\"target\":\"/streaming/properties/clientappinstallidchanged\",\"cv\":\"\"}");

            send(new DataChannel.Buffer(ByteBuffer.wrap(joinedClienAppInstall.getBytes(StandardCharsets.UTF_8)), false));

            String joinedOrientation = MathUtil.join(
                    "{\"type\":\"Message\",\"content\":\"{\\\"orientation\\\":0}\",\"id\":\"",
                    UUID.randomUUID().toString(), "\",\"target\":\"/streaming/characteristics/orientationchanged\",\"cv\":\"\"}");

            send(new DataChannel.Buffer(ByteBuffer.wrap(joinedOrientation.getBytes(StandardCharsets.UTF_8)), false));

            String joinedTouchInput = MathUtil.join(
                    "{\"type\":\"Message\",\"content\":\"{\\\"touchInputEnabled\\\":false}\",\"id\":\"",
                    UUID.randomUUID().toString(), "\",\"target\":\"/streaming/characteristics/touchinputenabledchanged\",\"cv\":\"\"}");

            send(new DataChannel.Buffer(ByteBuffer.wrap(joinedTouchInput.getBytes(StandardCharsets.UTF_8)), false));

            String joinedDeviceCapabilities = MathUtil.join(
                    "{\"type\":\"Message\",\"content\":\"{}\",\"id\":\"",
                    UUID.randomUUID().toString(), "\",\"target\":\"/streaming/characteristics/clientdevicecapabilities\",\"cv\":\"\"}");

            send(new DataChannel.Buffer(ByteBuffer.wrap(joinedDeviceCapabilities.getBytes(StandardCharsets.UTF_8)), false));

            // Example: width 1280 and height 720 give horizontal and preferred width 1280,
            // vertical and preferred height 720, and a safe area from (0, 0) to (1280, 720).
            String dimensionsContent = "{\\\"horizontal\\\":" + streamWidth + ",\\\"vertical\\\":" + streamHeight + ",\\\"preferredWidth\\\":" + streamWidth + ",\\\"preferredHeight\\\":" + streamHeight + ",\\\"safeAreaLeft\\\":0,\\\"safeAreaTop\\\":0,\\\"safeAreaRight\\\":" + streamWidth + ",\\\"safeAreaBottom\\\":" + streamHeight + ",\\\"supportsCustomResolution\\\":true}";
            String finalDimensionsMessage = "{\"type\":\"Message\",\"content\":\"" + dimensionsContent + "\",\"id\":\"" + UUID.randomUUID().toString() +
                    "\",\"target\":\"/streaming/characteristics/dimensionschanged\",\"cv\":\"\"}";

            send(new DataChannel.Buffer(ByteBuffer.wrap(finalDimensionsMessage.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    @Override
    public void onStateChange() {
        // super runs first so the cached state is updated; otherwise send would check the previous
        // state and drop the handshake.
        super.onStateChange();

        DataChannel.State currentState = getCurrentState();
        if (Objects.equals(DataChannel.State.OPEN, currentState)) {
            send(new DataChannel.Buffer(ByteBuffer.wrap(HANDSHAKE_MESSAGE.getBytes(StandardCharsets.UTF_8)), false));
        }
    }

    public interface MessageChannelHandshakeAckListener {
        void onReceivedHandshakeAck();
    }

}
