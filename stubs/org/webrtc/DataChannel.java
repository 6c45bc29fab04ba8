// Stand-in for org.webrtc.DataChannel of the native WebRTC library (with sendNativeBinary of the customised build).
// What the app sends is kept (sentMessages) and handed to the stand-in console (StandInConsole).
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
        public String protocol = "";
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    public enum State {
        CONNECTING,
        OPEN,
        CLOSING,
        CLOSED
    }

    private final PeerConnection peerConnection;
    private final String label;
    private final Init init;
    private final List<byte[]> sent = new ArrayList<>();
    private final List<Boolean> sentBinary = new ArrayList<>();
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection peerConnection, String label, Init init) {
        this.peerConnection = peerConnection;
        this.label = label;
        this.init = init;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        this.observer = null;
    }

    public String label() {
        return label;
    }

    public String protocol() {
        return init.protocol;
    }

    public State state() {
        return state;
    }

    /** Sends the remaining bytes of the buffer; false unless the channel is open. */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.duplicate().get(bytes);
        synchronized (sent) {
            sent.add(bytes);
            sentBinary.add(buffer.binary);
        }
        peerConnection.console.onAppMessage(this, bytes, buffer.binary);
        return true;
    }

    public boolean sendNativeBinary(byte[] bytes) {
        return send(new Buffer(ByteBuffer.wrap(bytes), true));
    }

    /** Everything the app sent on this channel, oldest first. */
    public List<byte[]> sentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** The text frames the app sent on this channel, oldest first. */
    public List<String> sentTexts() {
        List<String> texts = new ArrayList<>();
        synchronized (sent) {
            for (int i = 0; i < sent.size(); i++) {
                if (!sentBinary.get(i)) {
                    texts.add(new String(sent.get(i), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        return texts;
    }

    void changeState(State newState) {
        state = newState;
        Observer observer = this.observer;
        if (observer != null) {
            observer.onStateChange();
        }
    }

    /** A frame from the console, on the signaling thread. */
    void deliver(byte[] bytes, boolean binary) {
        Observer observer = this.observer;
        if (observer != null && state == State.OPEN) {
            observer.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
        }
    }
}
