package com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel;

import java.nio.ByteBuffer;

import org.webrtc.DataChannel;

/**
 * Sends chat audio data over the chat data channel.
 */
public class ChatChannelObserver extends BaseChannel {

    public ChatChannelObserver(DataChannel dataChannel) {
        super(dataChannel);
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        // Incoming chat messages are ignored.
    }

    /**
     * Null or empty arrays are skipped. Anything else goes out as one binary frame, and is dropped
     * unless the channel is open.
     */
    public void sendAudioData(byte[] audioBytes) {
        if (audioBytes != null && audioBytes.length > 0) {
            send(new DataChannel.Buffer(ByteBuffer.wrap(audioBytes), true));
        }
    }

}
