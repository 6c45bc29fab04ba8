/*
 * Drives a DualSense controller through raw USB transfers. open() claims every interface and picks
 * the 64-byte HID IN and OUT endpoints. It can also start a HidWriter on a 392-byte audio OUT
 * endpoint, and it reads sensor calibration. It then starts a 10 ms InputPollTask timer and, when
 * the writer exists, a dedicated read thread. Both read paths fill the shared inputBuffer and call
 * parseReport, which decodes sticks, triggers, buttons, motion and touch into stateHolder and
 * hands it to the listener; sendRumble and close write output reports on the OUT endpoint.
 */
package app.usb.dualshock;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.compat.Callback;
import app.usb.hid.HidWriter;
import app.usb.hid.UsbIoctls;
import app.usb.hid.UsbNative;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Timer;
import java.util.concurrent.ArrayBlockingQueue;

// DualSense controller connected over USB
public final class DualSenseUsbDevice extends NativeUsbDevice {
    /**
     * One mutable state object is reused for every parsed report, so the listener receives the
     * same instance each time.
     */
    public final ControllerState stateHolder;
    /**
     * These ten bytes are copied into each report built by sendRumble, so a change written into
     * the array is only sent with the next sendRumble call.
     */
    public final byte[] leftTriggerEffect = new byte[10];
    public final byte[] rightTriggerEffect = new byte[10];
    public final byte ledRed;
    public final byte ledGreen;
    public final byte ledBlue;

    public final boolean useAudioInterface;
    /**
     * A bounded fair queue of capacity 1000; in this class it is only created here and cleared in
     * close.
     */
    public final ArrayBlockingQueue eventQueue;

    /**
     * Set by open() when the calibration read succeeds with non-zero ranges; parseReport scales
     * motion values only while it is true.
     */
    public boolean calibrated;
    /**
     * Indexes 0 to 2 hold gyro X, Y and Z, and indexes 3 to 5 hold accelerometer X, Y and Z,
     * matching the order used in open() and parseReport.
     */
    public final AxisCalibration[] calibrations = {new AxisCalibration(), new AxisCalibration(), new AxisCalibration(), new AxisCalibration(),
            new AxisCalibration(), new AxisCalibration()};

    /**
     * Shared by InputPollTask, through getReportBuffer, and by the read thread started in open();
     * both write into it and parse from it.
     */
    public final byte[] inputBuffer = new byte[64];
    public UsbInterface hidInterface;

    public HidWriter hidWriter;
    /**
     * parseReport seeds accumulatedTimestamp from the first sample, then on each later report adds
     * the wrap-corrected difference from lastTimestamp divided by three.
     */
    public boolean timestampInitialized = false;
    public long accumulatedTimestamp;
    public long lastTimestamp;
    /**
     * open() starts the read thread only while inputThread is null and threadStarted is false;
     * close() clears the flag and interrupts the thread.
     */
    public Thread inputThread = null;
    public boolean threadStarted = false;

    public DualSenseUsbDevice(UsbDevice usbDevice, UsbDeviceConnection connection, int index, Callback listener, int controllerLedColor,
                              boolean useAudioInterface, ControllerType type) {
        super(usbDevice, connection, DeviceModel.DUALSENSE, index, listener);

        stateHolder = new ControllerState(type);
        // Splits a 0xRRGGBB colour, so 0x00FF8000 gives red 0xFF (stored as byte -1), green 0x80
        // and blue 0; bits above the low 24 are masked off.
        this.ledRed = (byte) ((controllerLedColor & 0xff0000) >> 16);
        this.ledGreen = (byte) ((controllerLedColor & 0xff00) >> 8);
        this.ledBlue = (byte) (controllerLedColor & 0xff);
        this.useAudioInterface = useAudioInterface;
        eventQueue = new ArrayBlockingQueue(1000, true);
    }

    /**
     * Maps a raw byte 0..255 linearly onto -1..1, so 0 gives -1 and 255 gives 1. Raw values 122 to
     * 133 fall within 0.05 of the centre and return 0; for example 128 gives about 0.004, which
     * reads as 0.
     */
    public static float normalizeStick(int value) {
        float normalized = value / 255.0f * 2.0f - 1.0f;
        // Dead zone around the center
        if (Math.abs(normalized) < 0.05f) {
            return 0;
        }
        return normalized;
    }

    @Override
    public final void close() {
        // Once closed is set, this returns without any transfer or cleanup.
        if (closed) {
            return;
        }

        // This final output report is a best-effort write with a 100 ms timeout, and any exception
        // is swallowed so the rest of the shutdown still runs.
        try {
            // Output report sent before the device is released
            byte[] lightsOffReport = new byte[]{2, 13, 23, 
                    0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, -1};
            connection.bulkTransfer(outEndpoint, lightsOffReport, lightsOffReport.length, 100);
        } catch (Exception ignored) {
        }

        // The read loop itself exits only when it sees closed; a SecurityException from
        // interrupt() is ignored.
        if (inputThread != null) {
            threadStarted = false;
            try {
                inputThread.interrupt();
            } catch (SecurityException ignored) {
            }
        }

        // The writer is closed and then dropped, so a later pass through this code skips it.
        if (hidWriter != null) {
            try {
                hidWriter.close();
            } catch (Exception ignored) {
            }

            hidWriter = null;
        }

        // super.close() runs last, after every transfer above has used the connection.
        eventQueue.clear();
        super.close();
    }

    @Override
    public final void parseReport(ByteBuffer report) {
        // Reports shorter than 64 bytes are dropped without touching state; InputPollTask passes
        // the actual transfer length as the limit, so a short read ends here.
        if (report.limit() < 64) {
            return;
        }

        // Byte 0 is skipped, and bytes 1 to 4 are read in order as left X, left Y, right X and
        // right Y.
        report.get();

        float lx = normalizeStick(((int) report.get()) & 255);
        float ly = normalizeStick(((int) report.get()) & 255);
        float rx = normalizeStick(((int) report.get()) & 255);
        float ry = normalizeStick(((int) report.get()) & 255);
        ControllerState.StickState sticks = stateHolder.sticks;
        sticks.leftX = lx;
        sticks.leftY = ly;
        sticks.rightX = rx;
        sticks.rightY = ry;

        // Bytes 5 and 6 are the left and right triggers, scaled to 0..1; for example, 128 becomes
        // about 0.502.
        float l2 = ((int) report.get()) & 255;
        float r2 = ((int) report.get()) & 255;
        l2 /= 255.0f;
        r2 /= 255.0f;

        ControllerState.TriggerState triggers = stateHolder.triggers;
        triggers.right = r2;
        triggers.left = l2;

        // Byte 7 is skipped; byte 8 carries the d-pad in its low nibble and the face buttons in
        // its high nibble.
        report.get();
        byte buttonsByte0 = report.get();
        ControllerState.ButtonAction dpad = ControllerState.ButtonAction.RELEASED;

        // A low nibble of 0 to 7 walks clockwise from UP, and any other value, such as 8, leaves
        // the d-pad RELEASED.
        switch(buttonsByte0 & 0xf) {
            case 0:
                dpad = ControllerState.ButtonAction.UP;
                break;
            case 1:
                dpad = ControllerState.ButtonAction.UP_RIGHT;
                break;
            case 2:
                dpad = ControllerState.ButtonAction.RIGHT;
                break;
            case 3:
                dpad = ControllerState.ButtonAction.RIGHT_DOWN;
                break;
            case 4:
                dpad = ControllerState.ButtonAction.DOWN;
                break;
            case 5:
                dpad = ControllerState.ButtonAction.DOWN_LEFT;
                break;
            case 6:
                dpad = ControllerState.ButtonAction.LEFT;
                break;
            case 7:
                dpad = ControllerState.ButtonAction.LEFT_UP;
        }

        stateHolder.dpad = dpad;
        boolean square = (buttonsByte0 & 0x80) != 0;
        boolean cross = (buttonsByte0 & 0x40) != 0;
        boolean circle = (buttonsByte0 & 0x20) != 0;
        boolean triangle = (buttonsByte0 & 0x10) != 0;

        // Byte 9 holds the stick clicks, shoulders, OPTIONS and SHARE, and byte 10 holds PS and
        // the touchpad click. These are read as signed bytes but only masked, so the sign does not
        // matter.
        int buttonsByte1 = report.get();
        boolean R3 = (buttonsByte1 & 0x2) != 0;
        boolean L3 = (buttonsByte1 & 0x1) != 0;
        boolean R1 = (buttonsByte1 & 0x20) != 0;
        boolean L1 = (buttonsByte1 & 0x10) != 0;
        boolean OPTIONS = (buttonsByte1 & 0x80) != 0;
        boolean SHARE = (buttonsByte1 & 0x40) != 0;
        int buttonsByte2 = report.get();
        boolean PS = (buttonsByte2 & 0x1) != 0;
        boolean TPAD = (buttonsByte2 & 0x2) != 0;

        stateHolder.setButtons(square, cross, circle, triangle, R3, L3, L1, R1, OPTIONS, SHARE, PS, TPAD);
        // skip past stuff we don't care about
        ((Buffer) report).position(16);

        // Bytes 16 to 27 are six little-endian 16-bit values: gyro X, Y and Z, then accelerometer
        // X, Y and Z. The short cast restores the sign, so the bytes 0x10 and 0xFF give 0xFF10,
        // which is -240.
        int gx0 = ((int) report.get()) & 255;
        int gx1 = ((int) report.get()) & 255;
        int gy0 = ((int) report.get()) & 255;
        int gy1 = ((int) report.get()) & 255;
        int gz0 = ((int) report.get()) & 255;
        int gz1 = ((int) report.get()) & 255;
        int ax0 = ((int) report.get()) & 255;
        int ax1 = ((int) report.get()) & 255;
        int ay0 = ((int) report.get()) & 255;
        int ay1 = ((int) report.get()) & 255;
        int az0 = ((int) report.get()) & 255;
        int az1 = ((int) report.get()) & 255;
        int gx = (short) (gx0 | gx1 << 8);
        int gy = (short) (gy0 | gy1 << 8);
        int gz = (short) (gz1 << 8 | gz0);
        int ax = (short) (ax1 << 8 | ax0);
        int ay = (short) (ay1 << 8 | ay0);
        int az = (short) (az0 | az1 << 8);
        // Bytes 28 and 29 form an unsigned 16-bit counter.
        int ts0 = ((int) report.get()) & 255;
        int ts1 = ((int) report.get()) & 255;
        long timestamp = (long) ts1 << 8 | (long) ts0;

        // The first report seeds the running time from the counter value itself divided by three;
        // later reports add only the elapsed difference.
        if(!timestampInitialized) {
            accumulatedTimestamp = timestamp / 3;
            timestampInitialized = true;
        } else {
            long delta;
            // 16-bit counter wrapped around
            if(lastTimestamp > timestamp) {
                // For example, a last value of 65530 and a current value of 4 give 65535 - 65530 +
                // 4 + 1 = 10 ticks, which adds 10 / 3 = 3 after integer division.
                delta = (65535 - lastTimestamp + timestamp + 1);
            } else {
                delta = timestamp - lastTimestamp;
            }
            accumulatedTimestamp += delta / 3;
        }
        lastTimestamp = timestamp;

        // Each axis becomes scale / range × (raw - center), computed in float and truncated to
        // int. For an accelerometer axis with scale 16384, range 16000 and center 0, a raw 8000
        // becomes 8192.
        if (calibrated) {
            AxisCalibration calibration = calibrations[0];
            gx = (int) ((float) calibration.scale / (float) calibration.range * (float) (gx - calibration.center));
            calibration = calibrations[1];
            gy = (int) ((float) calibration.scale / (float) calibration.range * (float) (gy - calibration.center));
            calibration = calibrations[2];
            gz = (int) ((float) calibration.scale / (float) calibration.range * (float) (gz - calibration.center));
            calibration = calibrations[3];
            ax = (int) ((float) calibration.scale / (float) calibration.range * (float) (ax - calibration.center));
            calibration = calibrations[4];
            ay = (int) ((float) calibration.scale / (float) calibration.range * (float) (ay - calibration.center));
            calibration = calibrations[5];
            az = (int) ((float) calibration.scale / (float) calibration.range * (float) (az - calibration.center));
        }
        stateHolder.setMotion(gx, gy, gz, ax, ay, az, accumulatedTimestamp);

        ((Buffer) report).position(32);
        // Byte 32 gates the touch block, which is parsed only when that byte's top bit is clear;
        // otherwise the previous touch state stays in stateHolder.
        byte b0 = report.get();
        if(b0 >= 0) {
            // Each finger uses four bytes: an id in the low 7 bits, with the top bit clear meaning
            // active, then a 12-bit X and a 12-bit Y packed into three bytes. For example, an X
            // byte of 0x34, a shared byte of 0x12 and a Y byte of 0x56 give X = 0x234 and Y =
            // 0x561.
            byte touch0 = report.get();
            int finger0 = ((byte) (touch0 & 127)) & 255;
            boolean fingerActive0 = (touch0 & 128) == 0;
            int fingerX0 = report.get() & 255;
            int fingerXY0 = report.get();
            int fingerY0 = report.get() & 255;
            fingerX0 |= (fingerXY0 & 15) << 8;
            fingerY0 = (fingerXY0 & 255) >> 4 | fingerY0 << 4;
            byte touch1 = report.get();
            int finger1 = ((byte) (touch1 & 127)) & 255;
            boolean fingerActive1 = (touch1 & 128) == 0;
            int fingerX1 = report.get() & 255;
            int fingerXY1 = report.get();
            int fingerY1 = report.get() & 255;
            // Byte 41 is passed through unchanged, and the second finger's coordinates are
            // unpacked inline the same way as the first.
            int counter = report.get() & 255;
            stateHolder.setTouch(counter, finger0, fingerX0, fingerY0, fingerActive0, finger1, (fingerXY1 & 15) << 8 | fingerX1, fingerY1 << 4 | (fingerXY1 & 255) >> 4, fingerActive1);
        }

        // This fires for every report that passes the length check, whether or not it has a touch
        // block.
        listener.onEvent(id, stateHolder);
    }

    @Override
    public final void sendRumble(short large, short small) {
        try {
            if (closed) {
                return;
            }

            byte[] report = new byte[]{2, 15, 64, (byte) small, (byte) large, 0, 0, 0, 0, 0, 0,
                    rightTriggerEffect[0], rightTriggerEffect[1], rightTriggerEffect[2], rightTriggerEffect[3], rightTriggerEffect[4],
                    rightTriggerEffect[5], rightTriggerEffect[6], rightTriggerEffect[7], rightTriggerEffect[8], rightTriggerEffect[9],
                    0, leftTriggerEffect[0], leftTriggerEffect[1], leftTriggerEffect[2], leftTriggerEffect[3],
                    leftTriggerEffect[4], leftTriggerEffect[5], leftTriggerEffect[6], leftTriggerEffect[7], leftTriggerEffect[8],
                    leftTriggerEffect[9], 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0};

            connection.bulkTransfer(outEndpoint, report, report.length, 100);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final byte[] getReportBuffer() {
        return inputBuffer;
    }

    @Override
    public final boolean open() {
        if (closed) {
            return false;
        }

        final var device = this.usbDevice;
        int interfaceCount = device.getInterfaceCount();

        for (int i = 0; i < interfaceCount; i++) {
            final UsbInterface iface = device.getInterface(i);
            // Every interface is claimed with force set, including those that are neither HID nor
            // audio, and a single refusal aborts the whole open.
            boolean claimed = this.connection.claimInterface(iface, true);

            if (!claimed) {
                reportClaimFailure();
                return false;
            }

            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                usbInterface = iface;
                final int endpointCount = usbInterface.getEndpointCount();

                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                    // Direction 128 is UsbConstants.USB_DIR_IN and 0 is USB_DIR_OUT. Only
                    // endpoints with 64-byte packets qualify, and a second endpoint of either kind
                    // counts as a claim failure.
                    boolean isInputEndpoint = endpoint.getDirection() == 128 && endpoint.getMaxPacketSize() == 64;
                    boolean isOutputEndpoint = endpoint.getDirection() == 0 && endpoint.getMaxPacketSize() == 64;

                    if (isInputEndpoint) {
                        if (inEndpoint != null) {
                            reportClaimFailure();
                            return false;
                        }

                        inEndpoint = endpoint;
                    } else if (isOutputEndpoint) {
                        if (outEndpoint != null) {
                            reportClaimFailure();
                            return false;
                        }

                        outEndpoint = endpoint;
                    }
                }
            } else if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_AUDIO && useAudioInterface) {
                // This branch runs only when useAudioInterface is set. The first OUT endpoint with
                // 392-byte packets gets a HidWriter bound to its address and to the connection's
                // file descriptor, and the interface's alternate setting is applied through an
                // ioctl. Success breaks out of the endpoint loop, while an exception is swallowed
                // and the loop continues.
                final int endpointCount = iface.getEndpointCount();

                for (int j = 0; j < endpointCount; j++) {
                    UsbEndpoint endpoint = iface.getEndpoint(j);
                    int maxPacketSize = endpoint.getMaxPacketSize();
                    boolean isOutputEndpoint =
                            endpoint.getDirection() == 0
                            && maxPacketSize == 392;

                    if (isOutputEndpoint) {
                        if (hidWriter == null) {
                            try {
                                hidInterface = iface;
                                int fd = connection.getFileDescriptor();
                                UsbNative.INSTANCE.register(usbDevice, connection);

                                int value = endpoint.getAddress(); /* EndpointAddress */
                                hidWriter = new HidWriter((byte) value, fd);
                                hidWriter.start();

                                fd = connection.getFileDescriptor();
                                var sets2 = hidInterface.getAlternateSetting();
                                var ifaceReq = new UsbIoctls.InterfaceRequest();
                                ifaceReq.interfaceId = hidInterface.getId();
                                ifaceReq.altsetting = sets2;
                                // Select the interface's alternate setting
                                UsbNative.INSTANCE.ioctl(fd, UsbIoctls.INTERFACE_REQUEST, ifaceReq);

                                break;
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }

        // Both HID endpoints are required; the audio writer is optional.
        if (inEndpoint == null || outEndpoint == null) {
            reportClaimFailure();
            return false;
        }

        if (usbInterface != null) {
            // Read the motion sensor calibration feature report
            byte[] buffer = new byte[41];
            int interfaceId = usbInterface.getId();
            // Reads 41 bytes with a 3000 ms timeout, and any other returned length skips
            // calibration and leaves calibrated unchanged.
            int length = connection.controlTransfer(0xA1, 1, 773, interfaceId, buffer, buffer.length, 3000);
            if (length == 41) {
                // Bytes are widened to unsigned ints so that each pair combines as low | high << 8
                // before the short cast restores the sign.
                int short_line[] = new int[41];
                int j = 0;
                while (j < 41) {
                    short_line[j] = ((int) buffer[j]) & 255;
                    j++;
                }

                AxisCalibration calibration = calibrations[0];
                // Gyro centres come from bytes 1 to 6. Bytes 7 to 22 hold the plus/minus pair of
                // each gyro axis followed by the two speed values, and bytes 23 to 34 hold the
                // accelerometer plus/minus pairs.
                calibration.center = (int) ((short) ((short_line[2] << 8) | short_line[1]));
                calibration = calibrations[1];
                calibration.center = (int) ((short) ((short_line[4] << 8) | short_line[3]));
                calibration = calibrations[2];
                calibration.center = (int) ((short) ((short_line[6] << 8) | short_line[5]));
                short gyroXPlus = (short) ((short_line[8] << 8) | short_line[7]);
                short gyroXMinus = (short) ((short_line[10] << 8) | short_line[9]);
                short gyroYPlus = (short) ((short_line[12] << 8) | short_line[11]);
                short gyroYMinus = (short) ((short_line[14] << 8) | short_line[13]);
                short gyroZPlus = (short) ((short_line[16] << 8) | short_line[15]);
                short gyroZMinus = (short) ((short_line[18] << 8) | short_line[17]);
                short gyroSpeedPlus = (short) ((short_line[20] << 8) | short_line[19]);
                short gyroSpeedMinus = (short) ((short_line[22] << 8) | short_line[21]);
                short accelXPlus = (short) ((short_line[24] << 8) | short_line[23]);
                short accelXMinus = (short) ((short_line[26] << 8) | short_line[25]);
                short accelYPlus = (short) ((short_line[28] << 8) | short_line[27]);
                short accelYMinus = (short) ((short_line[30] << 8) | short_line[29]);
                short accelZPlus = (short) ((short_line[32] << 8) | short_line[31]);
                short accelZMinus = (short) ((short_line[34] << 8) | short_line[33]);

                // All three gyro axes share one scale, the speed sum times 16, and each axis range
                // is its plus value minus its minus value.
                int gyroScale = (gyroSpeedPlus + gyroSpeedMinus) * 16;
                calibration = calibrations[0];
                calibration.scale = gyroScale;
                calibration.range = gyroXPlus - gyroXMinus;

                calibration = calibrations[1];
                calibration.scale = gyroScale;
                calibration.range = gyroYPlus - gyroYMinus;

                calibration = calibrations[2];
                calibration.scale = gyroScale;
                calibration.range = gyroZPlus - gyroZMinus;


                // The accelerometer centre is the midpoint of its extremes. A plus of 8000 and a
                // minus of -8000 give a range of 16000 and a centre of 8000 - 8000 = 0, with a
                // fixed scale of 16384.
                int accelRangeX = (int) (accelXPlus - accelXMinus);
                calibration = calibrations[3];
                calibration.center = (int) (accelXPlus - (accelRangeX / 2));
                calibration.scale = 16384;
                calibration.range = accelRangeX;

                int accelRangeY = (int) (accelYPlus - accelYMinus);
                calibration = calibrations[4];
                calibration.center = (int) (accelYPlus - (accelRangeY / 2));
                calibration.scale = 16384;
                calibration.range = accelRangeY;

                int accelRangeZ = (int) (accelZPlus - accelZMinus);
                calibration = calibrations[5];
                calibration.center = (int) (accelZPlus - (accelRangeZ / 2));
                calibration.scale = 16384;
                calibration.range = accelRangeZ;

                // calibrated becomes true only when the three gyro ranges and the Z accelerometer
                // range are all non-zero.
                calibrated = calibrations[0].range != 0 && calibrations[1].range != 0 && calibrations[2].range != 0 && accelRangeZ != 0;
            }
        }

        // This daemon timer runs InputPollTask every 10 ms starting now, and it also carries the
        // one-shot resend tasks scheduled below.
        pollTimer = new Timer("Native USB DualSense Thread", true);
        pollTimer.scheduleAtFixedRate(new InputPollTask(this), 0, 10);

        // Send the configured LED color
        try {
            // A fixed-layout output report that ends with the three colour bytes split in the
            // constructor.
            byte[] ledReport = {
                    2,
                    13, 23,
                    0, 0, 0, 0, 0, 0, 0, 0,
                    5,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    5,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    4,
                    ledRed,
                    ledGreen,
                    ledBlue
            };

            int ledReportR = connection.bulkTransfer(outEndpoint, ledReport, ledReport.length, 100);
            // A short or failed write is retried once after 500 ms on the poll timer.
            if (ledReportR != ledReport.length) {
                pollTimer.schedule(new OutputReportTask(this, ledReport), 500);
            }
        } catch (Exception ignored) {
        }

        // init..
        try {
            // A second fixed output report, sent after the LED report on the same endpoint. A
            // short or failed write gets one retry after 500 ms through SecondOutputReportTask,
            // and exceptions are swallowed so open still succeeds.
            byte[] report = {
                    2,
                    -128, 64, 
                    0, 0, 0, 0, 0, 12, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0
            };
            int reportR = connection.bulkTransfer(outEndpoint, report, report.length, 100);
            if (reportR != report.length) {
                pollTimer.schedule(new SecondOutputReportTask(this, report), 500);
            }
        } catch (Exception ignored) {
        }

        // The dedicated read thread exists only when the audio writer was set up; otherwise
        // InputPollTask alone reads input.
        if (hidWriter != null && hidInterface != null) {
            if (inputThread == null && !threadStarted) {
                threadStarted = true;
                final var dingus = (Runnable) () -> {
                    while (true) {
                        if (closed) {
                            return;
                        }
                        // Each read blocks for up to 3000 ms, and results of 0 and -1 are skipped
                        // before the loop retries. Successful reads are wrapped over the whole
                        // 64-byte buffer, so parseReport always sees a limit of 64, whatever the
                        // byte count.
                        var i = connection.bulkTransfer(inEndpoint, inputBuffer, inputBuffer.length, 3000);
                        if (i != 0 && i != -1) {
                            parseReport(ByteBuffer.wrap(inputBuffer).order(ByteOrder.LITTLE_ENDIAN));
                        }
                    }
                };

                inputThread = new Thread(dingus);
                inputThread.setDaemon(true);
                inputThread.start();
            }
        }

        // Registers the device through addCallback2 as the last step before reporting success.
        listener.addCallback2(this);
        return true;
    }

    /**
     * Holds the per-axis values that parseReport applies as scale / range × (raw - center); each
     * field starts at 0 until open() fills it.
     */
    public static final class AxisCalibration {
        public int scale;
        public int center;
        public int range;
    }
}
