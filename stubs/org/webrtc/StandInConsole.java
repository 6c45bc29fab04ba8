// Part of the org.webrtc stand-in (no class of the native WebRTC library): the console's side of a stand-in
// PeerConnection. It answers the message channel's handshake, reads the stream size the app announces, decodes the
// app's input reports (kept for a run or test to read), sends a rumble report on the input channel when a trigger
// is pulled (or when sendRumble is called), and sends H.264 access units to the app's video decoder.
package org.webrtc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInConsole {
    /** One gamepad entry of an input report, as the console reads it. */
    public static final class GamepadReport {
        public final int index;
        public final int buttons;
        public final int leftStickX;
        public final int leftStickY;
        public final int rightStickX;
        public final int rightStickY;
        public final int leftTrigger;
        public final int rightTrigger;

        GamepadReport(int index, int buttons, int leftStickX, int leftStickY, int rightStickX, int rightStickY, int leftTrigger, int rightTrigger) {
            this.index = index;
            this.buttons = buttons;
            this.leftStickX = leftStickX;
            this.leftStickY = leftStickY;
            this.rightStickX = rightStickX;
            this.rightStickY = rightStickY;
            this.leftTrigger = leftTrigger;
            this.rightTrigger = rightTrigger;
        }

        @Override
        public String toString() {
            return "gamepad " + index + " buttons=0x" + Integer.toHexString(buttons) + " left=(" + leftStickX + "," + leftStickY + ") right=("
                    + rightStickX + "," + rightStickY + ") triggers=(" + leftTrigger + "," + rightTrigger + ")";
        }
    }

    private static final List<StandInConsole> SESSIONS = new CopyOnWriteArrayList<>();
    private static final int FRAME_INTERVAL_MS = 100;
    private static final int KEY_FRAME_INTERVAL = 30;

    private final PeerConnection peerConnection;
    private final List<GamepadReport> gamepadReports = new CopyOnWriteArrayList<>();
    private final List<String> messageTargets = new CopyOnWriteArrayList<>();
    private final List<String> controlMessages = new CopyOnWriteArrayList<>();
    private volatile boolean handshakeDone;
    private volatile int inputReportCount;
    private volatile long lastSequence;
    private volatile int streamWidth = 1280;
    private volatile int streamHeight = 720;
    private volatile long framesSent;
    private int lastLeftTrigger;
    private int lastRightTrigger;
    private ScheduledExecutorService decoderThread;
    private ScheduledFuture<?> frameTask;
    private VideoDecoder decoder;
    private int frameIndex;
    private int decodedWidth;
    private int decodedHeight;

    StandInConsole(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
        SESSIONS.add(this);
    }

    /** The console of the most recent peer connection, or null. */
    public static StandInConsole latest() {
        return SESSIONS.isEmpty() ? null : SESSIONS.get(SESSIONS.size() - 1);
    }

    public static List<StandInConsole> sessions() {
        return Collections.unmodifiableList(new ArrayList<>(SESSIONS));
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public boolean isHandshakeDone() {
        return handshakeDone;
    }

    public List<GamepadReport> getGamepadReports() {
        return Collections.unmodifiableList(new ArrayList<>(gamepadReports));
    }

    public List<String> getMessageTargets() {
        return Collections.unmodifiableList(new ArrayList<>(messageTargets));
    }

    public List<String> getControlMessages() {
        return Collections.unmodifiableList(new ArrayList<>(controlMessages));
    }

    public int getInputReportCount() {
        return inputReportCount;
    }

    public long getLastSequence() {
        return lastSequence;
    }

    public int getStreamWidth() {
        return streamWidth;
    }

    public int getStreamHeight() {
        return streamHeight;
    }

    public long getFramesSent() {
        return framesSent;
    }

    /**
     * Sends a vibration report on the input channel: motor and trigger strengths in percent, the duration and
     * delay in ms, the repeat count.
     */
    public void sendRumble(int leftMotorPercent, int rightMotorPercent, int leftTriggerPercent, int rightTriggerPercent, int durationMs, int delayMs, int repeat) {
        ByteBuffer report = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        report.put((byte) 0x80);
        report.put((byte) 0);
        report.put((byte) 0);
        report.put((byte) leftMotorPercent);
        report.put((byte) rightMotorPercent);
        report.put((byte) leftTriggerPercent);
        report.put((byte) rightTriggerPercent);
        report.putShort((short) durationMs);
        report.putShort((short) delayMs);
        report.put((byte) repeat);
        sendToApp("input", report.array(), true);
    }

    private void sendToApp(String label, byte[] bytes, boolean binary) {
        DataChannel channel = peerConnection.getDataChannel(label);
        if (channel == null || peerConnection.isDisposed()) {
            return;
        }
        peerConnection.signalingThread.execute(() -> channel.deliver(bytes, binary));
    }

    void onAppMessage(DataChannel channel, byte[] bytes, boolean binary) {
        if (peerConnection.isDisposed()) {
            return;
        }
        peerConnection.signalingThread.execute(() -> {
            switch (channel.label()) {
                case "message":
                    if (!binary) {
                        onMessageChannelText(new String(bytes, StandardCharsets.UTF_8));
                    }
                    break;
                case "control":
                    if (!binary) {
                        controlMessages.add(new String(bytes, StandardCharsets.UTF_8));
                    }
                    break;
                case "input":
                    if (binary) {
                        onInputReport(bytes);
                    }
                    break;
                default:
                    break;
            }
        });
    }

    private void onMessageChannelText(String text) {
        try {
            JSONObject message = new JSONObject(text);
            String type = message.optString("type");
            if ("Handshake".equals(type)) {
                JSONObject ack = new JSONObject();
                ack.put("type", "HandshakeAck");
                ack.put("version", message.optString("version"));
                ack.put("id", UUID.randomUUID().toString());
                ack.put("cv", "");
                handshakeDone = true;
                sendToApp("message", ack.toString().getBytes(StandardCharsets.UTF_8), false);
            } else if ("Message".equals(type)) {
                String target = message.optString("target");
                messageTargets.add(target);
                if (target.endsWith("/dimensionschanged")) {
                    JSONObject content = new JSONObject(message.getString("content"));
                    streamWidth = content.getInt("horizontal");
                    streamHeight = content.getInt("vertical");
                }
            }
        } catch (JSONException e) {
            Logging.e("StandInConsole", "unreadable message channel text: " + text, e);
        }
    }

    private void onInputReport(byte[] bytes) {
        ByteBuffer report = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        if (report.remaining() < 13) {
            return;
        }
        int type = report.get() & 0xff;
        lastSequence = report.getInt() & 0xffffffffL;
        report.getLong();
        inputReportCount++;
        if ((type & 1) != 0 && report.hasRemaining()) {
            int frames = report.get() & 0xff;
            report.position(Math.min(report.limit(), report.position() + frames * 28));
        }
        if ((type & 2) != 0 && report.hasRemaining()) {
            int gamepads = report.get() & 0xff;
            for (int i = 0; i < gamepads && report.remaining() >= 23; i++) {
                int start = report.position();
                int index = report.get() & 0xff;
                int buttons = report.getShort() & 0xffff;
                int leftStickX = report.getShort();
                int leftStickY = report.getShort();
                int rightStickX = report.getShort();
                int rightStickY = report.getShort();
                int leftTrigger = report.getShort() & 0xffff;
                int rightTrigger = report.getShort() & 0xffff;
                report.position(start + 23);
                gamepadReports.add(new GamepadReport(index, buttons, leftStickX, leftStickY, rightStickX, rightStickY, leftTrigger, rightTrigger));
                if ((leftTrigger > 0 && lastLeftTrigger == 0) || (rightTrigger > 0 && lastRightTrigger == 0)) {
                    sendRumble(leftTrigger * 100 / 65535, rightTrigger * 100 / 65535, 0, 0, 250, 0, 0);
                }
                lastLeftTrigger = leftTrigger;
                lastRightTrigger = rightTrigger;
            }
        }
    }

    /** Starts the video once the connection is up: one access unit every 100 ms, a key frame first. */
    synchronized void start() {
        VideoTrack videoTrack = peerConnection.videoTrack();
        if (videoTrack == null || decoderThread != null) {
            return;
        }
        VideoCodecInfo[] codecs = peerConnection.factory.videoDecoderFactory.getSupportedCodecs();
        VideoCodecInfo codec = codecs != null && codecs.length > 0 ? codecs[0]
                : new VideoCodecInfo(VideoCodecMimeType.H264.toSdpCodecName(), MediaCodecUtils.getCodecProperties(VideoCodecMimeType.H264, false, 1));
        decoderThread = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "stand-in decoder thread"));
        decoderThread.execute(() -> {
            decoder = peerConnection.factory.videoDecoderFactory.createDecoder(codec);
            if (decoder == null) {
                return;
            }
            decodedWidth = streamWidth;
            decodedHeight = streamHeight;
            VideoCodecStatus status = decoder.initDecode(new VideoDecoder.Settings(1, decodedWidth, decodedHeight), (frame, decodeTimeMs, qp) -> videoTrack.deliver(frame));
            if (status != VideoCodecStatus.OK) {
                Logging.e("StandInConsole", "decoder did not start: " + status);
                decoder = null;
            }
        });
        frameTask = decoderThread.scheduleAtFixedRate(this::sendFrame, FRAME_INTERVAL_MS, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void sendFrame() {
        VideoDecoder decoder = this.decoder;
        if (decoder == null || peerConnection.isDisposed()) {
            return;
        }
        boolean resized = decodedWidth != streamWidth || decodedHeight != streamHeight;
        boolean keyFrame = frameIndex % KEY_FRAME_INTERVAL == 0 || resized;
        decodedWidth = streamWidth;
        decodedHeight = streamHeight;
        // Each access unit is only 16 bytes: a start code, an IDR (0x65) or non-IDR slice (0x41)
        // NAL header, and the frame index. There is no coded picture data, so these units carry
        // nothing like a real console's stream.
        byte[] payload = new byte[16];
        payload[3] = 1;
        payload[4] = (byte) (keyFrame ? 0x65 : 0x41);
        ByteBuffer.wrap(payload, 5, 4).putInt(frameIndex);
        EncodedImage image = new EncodedImage(ByteBuffer.wrap(payload), decodedWidth, decodedHeight, System.nanoTime(),
                keyFrame ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta, 0, frameIndex * 3000L);
        VideoCodecStatus status = decoder.decode(image, new VideoDecoder.DecodeInfo(false, 0));
        if (status == VideoCodecStatus.OK || status == VideoCodecStatus.NO_OUTPUT) {
            frameIndex = status == VideoCodecStatus.OK ? frameIndex + 1 : 0;
            framesSent++;
        } else {
            frameIndex = 0;
        }
    }

    synchronized void stop() {
        if (decoderThread == null) {
            return;
        }
        frameTask.cancel(false);
        decoderThread.execute(() -> {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
        });
        decoderThread.shutdown();
    }

    /** The transport, address, port and type of an ICE candidate line, or null when it is not one. */
    static String[] parseCandidate(String line) {
        if (line == null) {
            return null;
        }
        String text = line.startsWith("a=") ? line.substring(2) : line;
        if (!text.startsWith("candidate:")) {
            return null;
        }
        String[] tokens = text.split(" ");
        if (tokens.length < 8 || !"typ".equals(tokens[6])) {
            return null;
        }
        try {
            int port = Integer.parseInt(tokens[5]);
            if (port < 0 || port > 65535) {
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new String[] {tokens[2], tokens[4], tokens[5], tokens[7]};
    }
}
