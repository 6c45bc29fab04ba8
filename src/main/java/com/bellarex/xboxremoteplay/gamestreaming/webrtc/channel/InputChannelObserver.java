/*
 * Runs the input data channel in both directions. Outgoing, a daemon InputChannelThread drains two
 * queues, frame timing records and gamepad states, and packs them into binary reports. It sends
 * one CLIENT_METADATA report at start, then one report each time either queue is non-empty, and
 * sleeps 10 ms between checks while both are empty. Incoming, binary messages whose first byte is
 * the VIBRATION id are parsed and passed to the registered RumbleListener on a single-thread
 * executor. startInputChannel must run after the channel reports OPEN. Once closeChannel runs,
 * later listener registration and restarts are ignored.
 */
package com.bellarex.xboxremoteplay.gamestreaming.webrtc.channel;

import app.util.StateSupplier;

import ixvenix.CallbackDispatcher;

import rumble.RumbleListener;

import com.bellarex.xboxremoteplay.gamestreaming.webrtc.custom.data.FrameMetaData;

import net.evdelix.client.ByteUtil;

import gamepad.GamepadState;

import app.logging.Logger;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.webrtc.DataChannel;

public class InputChannelObserver extends BaseChannel {

    private final InputChannelThread inputChannelThread;

    private final ExecutorService cachedSingleRumbleThreadPool;
    private RumbleListener rumbleListener;

    /**
     * Set once by closeChannel and never cleared; volatile because the rumble executor thread and
     * callers of setRumbleListener and startInputChannel read it.
     */
    private volatile boolean wasClosedManually = false;

    public InputChannelObserver(DataChannel dataChannel, BlockingQueue<FrameMetaData> frameMetaDataQueue, BlockingQueue<GamepadState> gamepadDataQueue) {
        super(dataChannel);
        // The dispatcher, built with this observer, is what the thread polls for the channel state
        // to decide whether to keep sending.
        this.inputChannelThread = new InputChannelThread(dataChannel, frameMetaDataQueue, gamepadDataQueue, new CallbackDispatcher(4, this));
        // A single thread keeps rumble callbacks in arrival order and runs them off the thread
        // that delivers onMessage.
        this.cachedSingleRumbleThreadPool = Executors.newSingleThreadExecutor();
    }

    private void handleVibrationData(ByteBuffer inputBuffer) {
        // Copied to a local so a concurrent removeRumbleListener or closeChannel cannot null it
        // between the check and the queued task.
        RumbleListener rumbleListener = this.rumbleListener;
        if (rumbleListener == null) {
            return;
        }

        // The payload after the report id must hold 11 bytes: two skipped, four single bytes, two
        // 16-bit values and one trailing byte; shorter payloads are dropped.
        if (inputBuffer.remaining() < 11) {
            return;
        }

        inputBuffer.get();
        inputBuffer.get();

        byte b1 = inputBuffer.get();
        byte b2 = inputBuffer.get();
        byte b3 = inputBuffer.get();
        byte b4 = inputBuffer.get();

        // 16-bit little-endian values
        int lsb = inputBuffer.get() & 255;
        int msb = inputBuffer.get() & 255;

        // Example: bytes 52 then 18 give (18 << 8) + 52 = 4660.
        int leftRumble = (msb << 8) + lsb;

        lsb = inputBuffer.get() & 255;
        msb = inputBuffer.get() & 255;

        int rightRumble = (msb << 8) + lsb;

        // Consumes the trailing byte so the buffer position ends after the 11-byte block.
        inputBuffer.get();
        try {
            // The task rechecks wasClosedManually because it may run after closeChannel; submit
            // after shutdown throws, and the catch swallows it.
            this.cachedSingleRumbleThreadPool.submit(() -> {
                if (wasClosedManually)
                    return;
                rumbleListener.rumble(b2, b1, leftRumble);
            });
        } catch (Throwable ignore) {}
    }

    @Override
    public void closeChannel() {
        // Set first so queued rumble tasks, setRumbleListener and startInputChannel all see the
        // close before anything else is torn down.
        wasClosedManually = true;
        // Clearing the running flag ends the send loop at its next check and makes
        // offerGamepadState drop new states.
        inputChannelThread.close();
        try {
            // Interrupting wakes the thread from its 10 ms sleep; the resulting
            // InterruptedException ends run quietly, and its finally block empties both queues.
            inputChannelThread.interrupt();
        } catch (SecurityException ignore) {}
        rumbleListener = null;
        try {
            // shutdown still lets already queued rumble tasks run, but each returns early because
            // of the flag set above.
            this.cachedSingleRumbleThreadPool.shutdown();
        } catch (Throwable ignore) {}
    }

    public void offerGamepadState(GamepadState gamepadState) {
        inputChannelThread.offerGamepadState(gamepadState);
    }

    @Override
    public void onMessage(DataChannel.Buffer buffer) {
        if (!buffer.binary) {
            return;
        }

        ByteBuffer data = buffer.data;
        // An empty message carries no report id and is ignored.
        if (data.remaining() <= 0) {
            return;
        }

        byte reportTypeId = data.get();
        // Only vibration reports are handled; other report types are dropped after their id byte
        // is read.
        if (ReportTypes.VIBRATION.id == reportTypeId) {
            handleVibrationData(data);
        }
    }

    public void removeRumbleListener() {
        this.rumbleListener = null;
    }

    public void setRumbleListener(RumbleListener rumbleListener) {
        if (wasClosedManually) {
            return;
        }

        this.rumbleListener = rumbleListener;
    }

    public void startInputChannel() {
        if (wasClosedManually) {
            return;
        }

        DataChannel.State currentState = getCurrentState();
        // Uses the cached state, so a call before the OPEN callback only logs a warning and does
        // not start the thread.
        if (Objects.equals(DataChannel.State.OPEN, currentState)) {
            inputChannelThread.start();
        } else {
            Logger.warn(new Object[]{currentState}, "[WebRtc channel]: input channel failed to start because channel was not open, channel state {}");
        }
    }

    public static class InputChannelThread extends Thread {

        private final BlockingQueue<FrameMetaData> frameMetaDataQueue;
        private final BlockingQueue<GamepadState> gamepadDataQueue;
        private final DataChannel dataChannel;
        /**
         * Starts true in the constructor, so states offered before start are queued; close sets it
         * false.
         */
        private volatile boolean isInputChannelThreadRunning;
        private StateSupplier<DataChannel.State> stateChecker;

        public InputChannelThread(DataChannel dataChannel, BlockingQueue<FrameMetaData> frameMetaDataQueue, BlockingQueue<GamepadState> gamepadDataQueue, StateSupplier<DataChannel.State> stateChecker) {
            this.dataChannel = dataChannel;
            this.frameMetaDataQueue = frameMetaDataQueue;
            this.gamepadDataQueue = gamepadDataQueue;
            this.stateChecker = stateChecker;
            this.isInputChannelThreadRunning = true;

            // Daemon, so a thread still running does not keep the process alive.
            setDaemon(true);
        }

        /**
         * Builds one binary report: a type byte, a 4-byte little-endian sequence and an 8-byte
         * millisecond timestamp, then optional frame and gamepad sections, each led by a count
         * byte. Counts are capped at 30, and items beyond that stay queued for the next report.
         */
        private byte[] getMetaDataReport(byte reportType, int sequence, int frameNums, int gamepadNums) {
            long startTime = System.nanoTime() / 1000000;
            if (frameNums > 30) {
                frameNums = 30;
            }
            if (gamepadNums > 30) {
                gamepadNums = 30;
            }
            // Example: two frames and one gamepad with type NONE give type 0 | 1 | 2 = 3 and size
            // 14 + 2 * 28 = 70, then 70 + 1 + 23 = 94 bytes.
            int size = 13;
            if (frameNums > 0) {
                reportType = (byte) (reportType | 1);
                size = 14 + (frameNums * 28);
            }
            if (gamepadNums > 0) {
                reportType = (byte) (reportType | 2);
                size += 1 + (gamepadNums * 23);
            }
            // Only a bare CLIENT_METADATA report, with no frames or gamepads and so no bits added,
            // gets one extra trailing zero byte, making it 14 bytes.
            if (reportType == ReportTypes.CLIENT_METADATA.id) {
                size++;
            }
            byte[] data = new byte[size];

            data[0] = reportType; //Report type
            System.arraycopy(ByteUtil.intToLeBytes(sequence), 0, data, 1, 4); //Sequence
            long currentTime = System.nanoTime() / 1000000;
            long timeAsLong = currentTime;
            byte[] arr = new byte[8];
            // The eight timestamp bytes are written least significant first.
            arr[0] = (byte) (timeAsLong & 255);
            arr[1] = (byte) ((timeAsLong & 65280) >> 8);
            arr[2] = (byte) ((timeAsLong & 16711680) >> 16);
            arr[3] = (byte) (timeAsLong >> 24);
            arr[4] = (byte) (timeAsLong >> 32);
            arr[5] = (byte) (timeAsLong >> 40);
            arr[6] = (byte) (timeAsLong >> 48);
            arr[7] = (byte) (timeAsLong >> 56);
            System.arraycopy(arr, 0, data, 5, 8); //Current time in bytes
            int currentIndex = 13;
            if (frameNums > 0) {
                data[currentIndex] = (byte) frameNums;
                currentIndex++;
                for (int i = 0; i < frameNums; i++) {
                    // The count was taken before polling; if the queue yields fewer items, zeroed
                    // placeholder records fill the remaining slots so the declared count still
                    // matches.
                    FrameMetaData frame = frameMetaDataQueue.poll();
                    if (frame == null) {
                        frame = new FrameMetaData(0, 0, 0, 0, 0);
                    }
                    long frameTime = System.nanoTime() / 1000000;
                    long firstPacketArrivalTimeMs = frame.getFirstFramePacketArrivalTimeMs();
                    long frameSubmittedTimeMs = frame.getFrameSubmittedTimeMs();
                    long frameDecodedTimeMs = frame.getFrameDecodedTimeMs();
                    long frameRenderedTimeMs = frame.getFrameRenderedTimeMs();
                    byte[] encoded = ByteUtil.intToLeBytes(frame.getServerDataKey());
                    byte[] frameIdArray = encoded;
                    encoded = ByteUtil.intToLeBytes(firstPacketArrivalTimeMs);
                    byte[] firstPacketReceivedTime = encoded;
                    encoded = ByteUtil.intToLeBytes(frameSubmittedTimeMs);
                    byte[] frameSubmittedTime = encoded;
                    encoded = ByteUtil.intToLeBytes(frameDecodedTimeMs);
                    byte[] frameDecoded = encoded;
                    encoded = ByteUtil.intToLeBytes(frameRenderedTimeMs);
                    byte[] frameRendered = encoded;
                    encoded = ByteUtil.intToLeBytes(startTime);
                    byte[] startTimeArray = encoded;
                    encoded = ByteUtil.intToLeBytes(frameTime);
                    byte[] frameTimeArray = encoded;
                    // Each frame record is 28 bytes: seven 4-byte little-endian values in the
                    // order server data key, first packet arrival, submitted, decoded, rendered,
                    // report start time, and the time this record was written.
                    System.arraycopy(frameIdArray, 0, data, currentIndex, 4);
                    System.arraycopy(firstPacketReceivedTime, 0, data, currentIndex + 4, 4);
                    System.arraycopy(frameSubmittedTime, 0, data, currentIndex + 8, 4);
                    System.arraycopy(frameDecoded, 0, data, currentIndex + 12, 4);
                    System.arraycopy(frameRendered, 0, data, currentIndex + 16, 4);
                    System.arraycopy(startTimeArray, 0, data, currentIndex + 20, 4);
                    System.arraycopy(frameTimeArray, 0, data, currentIndex + 24, 4);

                    currentIndex += 28;
                }
            }
            if (gamepadNums > 0) {
                data[currentIndex] = (byte) gamepadNums;
                currentIndex++;
                for (int i = 0; i < gamepadNums; i++) {
                    GamepadState gamepadData = gamepadDataQueue.poll();
                    if (gamepadData == null) {
                        gamepadData = new GamepadState();
                    }
                    // Each gamepad record is 23 bytes: the index byte, seven 16-bit little-endian
                    // values at offsets 1 to 13, and bytes 15 to 22 left zero.
                    data[currentIndex] = gamepadData.gamepadIndex;
                    byte[] encoded = ByteUtil.shortToLeBytes(gamepadData.buttons);
                    byte[] buttons = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.leftStickX);
                    byte[] leftStickX = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.leftStickY);
                    byte[] leftStickY = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.rightStickX);
                    byte[] rightStickX = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.rightStickY);
                    byte[] rightStickY = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.leftTrigger);
                    byte[] leftTrigger = encoded;
                    encoded = ByteUtil.shortToLeBytes(gamepadData.rightTrigger);
                    byte[] rightTrigger = encoded;
                    System.arraycopy(buttons, 0, data, currentIndex + 1, 2);
                    System.arraycopy(leftStickX, 0, data, currentIndex + 3, 2);
                    System.arraycopy(leftStickY, 0, data, currentIndex + 5, 2);
                    System.arraycopy(rightStickX, 0, data, currentIndex + 7, 2);
                    System.arraycopy(rightStickY, 0, data, currentIndex + 9, 2);
                    System.arraycopy(leftTrigger, 0, data, currentIndex + 11, 2);
                    System.arraycopy(rightTrigger, 0, data, currentIndex + 13, 2);
                    data[currentIndex + 15] = 0;
                    data[currentIndex + 19] = 0;
                    currentIndex += 23;
                }
            }
            return data;
        }

        public void close() {
            isInputChannelThreadRunning = false;
        }

        public void offerGamepadState(GamepadState gamepadState) {
            if (!isInputChannelThreadRunning) {
                return;
            }

            // If the bounded queue is full, one more offer is tried; if that also fails, the state
            // is dropped rather than blocking the caller.
            if (!gamepadDataQueue.offer(gamepadState)) {
                gamepadDataQueue.offer(gamepadState);
            }
        }

        @Override
        public void run() {
            try {
                // A negative Android priority raises this thread above the default; failure to set
                // it is ignored.
                android.os.Process.setThreadPriority(-9);
            } catch (SecurityException ignore) {}

            try {
                //Initial send of data
                int sequence = 1;
                // Sequence 1 always goes out with the CLIENT_METADATA report, even when both
                // queues are empty.
                dataChannel.sendNativeBinary(getMetaDataReport(ReportTypes.CLIENT_METADATA.id, sequence, frameMetaDataQueue.size(), gamepadDataQueue.size()));

                // do-while: the body runs at least once before the running flag and channel state
                // are checked.
                do {
                    int frameArraySize = frameMetaDataQueue.size();
                    int gamepadArraySize = gamepadDataQueue.size();
                    // Sizes are read once here and passed as the counts, so items arriving later
                    // wait for the next report.
                    if (frameArraySize == 0 && gamepadArraySize == 0) {
                        Thread.sleep(10L);
                    } else {
                        sequence++;
                        dataChannel.sendNativeBinary(getMetaDataReport(ReportTypes.NONE.id, sequence, frameArraySize, gamepadArraySize));
                    }
                } while (isInputChannelThreadRunning && Objects.equals(DataChannel.State.OPEN, ((CallbackDispatcher) stateChecker).getObserverState()));

            } catch (InterruptedException ignore) {}
            catch (Exception exception) {
                Logger.error("[InputChannelThread]: unexpected exception occurred in thread", exception);
            } finally {
                // On any exit, leftover frame and gamepad data is discarded and the state checker
                // released.
                frameMetaDataQueue.clear();
                gamepadDataQueue.clear();
                stateChecker = null;
            }
        }

    }

    /**
     * The ids are distinct bits, so getMetaDataReport can OR METADATA (1) and GAMEPAD_REPORT (2)
     * into the type byte.
     */
    public enum ReportTypes {

        NONE((byte) 0),
        METADATA((byte) 1),
        GAMEPAD_REPORT((byte) 2),
        CLIENT_METADATA((byte) 8),
        SERVER_METADATA((byte) 16),
        MOUSE((byte) 32),
        KEYBOARD((byte) 64),
        VIBRATION((byte) 128);

        private final byte id;

        ReportTypes(byte id) {
            this.id = id;
        }

    }

}
