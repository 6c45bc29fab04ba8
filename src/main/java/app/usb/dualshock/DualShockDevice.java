/*
 * Drives a DualShock-style gamepad over raw USB bulk transfers and decodes its 64-byte input
 * reports into one shared ControllerState. open claims every interface, picks the 64-byte IN and
 * OUT endpoints of the HID interface, reads motion calibration (except for the legacy
 * vendor/product pair), starts a 10 ms poll timer, writes the light bar color and then registers
 * with the listener. parseReport decodes sticks, buttons, triggers, a wrapping timestamp counter,
 * calibrated motion and touch points, then passes the same state object to the listener. Rumble
 * reports reuse the color bytes fixed in the constructor, and close writes a reset report before
 * the base teardown.
 */
package app.usb.dualshock;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.compat.Callback;

import java.nio.ByteBuffer;
import java.util.Timer;

public final class DualShockDevice extends NativeUsbDevice {
    /**
     * True only for one exact vendor/product pair; such devices skip the calibration read and the
     * light bar write, so their motion values stay uncalibrated.
     */
    public final boolean legacyDevice;
    public final byte ledRed;
    public final byte ledGreen;
    public final byte ledBlue;

    /**
     * Mutated in place by every parsed report and handed to the listener each time, so the
     * listener sees one long-lived instance rather than snapshots.
     */
    public final ControllerState state;
    public final byte[] reportBuffer;

    /**
     * Timestamp tracking: hasCounter marks whether a first report has seeded accumulatedTime, and
     * lastCounter keeps the previous 16-bit counter so the next delta can be computed across
     * wraparound.
     */
    public boolean hasCounter = false;
    public long lastCounter;
    public long accumulatedTime;

    /**
     * Indexes 0-2 hold gyro pitch, yaw and roll and 3-5 hold accelerometer X, Y and Z, matching
     * the order used in open and parseReport.
     */
    public final AxisCalibration[] axisCalibrations = {
            new AxisCalibration(), new AxisCalibration(),
            new AxisCalibration(), new AxisCalibration(),
            new AxisCalibration(), new AxisCalibration()
    };
    /**
     * Set only when the calibration transfer succeeds and the gyro ranges and the Z accelerometer
     * range are all nonzero; otherwise parseReport forwards raw motion values.
     */
    public boolean calibrated;

    /**
     * Per-axis linear correction applied as (raw - center) * scale / range.
     */
    public static final class AxisCalibration {
        public int center;
        public int scale;
        public int range;
    }

    public DualShockDevice(UsbDevice usbDevice, UsbDeviceConnection connection, int controllerIndex, Callback callback, int ledColor, ControllerType type) {
        super(usbDevice, connection, DeviceModel.DUALSHOCK, controllerIndex, callback);
        this.legacyDevice = usbDevice.getVendorId() == 1103 && usbDevice.getProductId() == 53262;
        this.reportBuffer = new byte[64];

        this.state = new ControllerState(type);
        // Each channel is masked out of the packed RGB int and narrowed to a byte; for 0xFF8000,
        // red is 0xFF (stored as -1), green 0x80 and blue 0.
        this.ledRed = (byte)((ledColor & 16711680) >> 16);
        this.ledGreen = (byte)((ledColor & '\uff00') >> 8);
        this.ledBlue = (byte)(ledColor & 255);
    }

    @Override
    public final boolean open() {
        if (this.closed) return false;

        UsbDevice usbDevice = this.usbDevice;
        UsbDeviceConnection connection = this.connection;

        // Every interface must be claimed, with the kernel driver forced off; a single refused
        // claim aborts open, and only class 3 (HID) interfaces are searched for endpoints.
        for(int i = 0; i < usbDevice.getInterfaceCount(); ++i) {
            UsbInterface usbIface = usbDevice.getInterface(i);
            if (!connection.claimInterface(usbIface, true)) {
                this.reportClaimFailure();
                return false;
            }

            if (usbIface.getInterfaceClass() == 3) {
                this.usbInterface = usbIface;

                for(int j = 0; j < this.usbInterface.getEndpointCount(); ++j) {
                    UsbEndpoint endpoint = this.usbInterface.getEndpoint(j);
                    // Direction 128 is an IN endpoint and 0 an OUT endpoint; only 64-byte packet
                    // sizes qualify, and finding a second match in either direction is treated as
                    // a failure rather than picking one.
                    if (endpoint.getDirection() == 128 && endpoint.getMaxPacketSize() == 64) {
                        if (this.inEndpoint != null) {
                            this.reportClaimFailure();
                            return false;
                        }

                        this.inEndpoint = endpoint;
                    } else if (endpoint.getDirection() == 0 && endpoint.getMaxPacketSize() == 64) {
                        if (this.outEndpoint != null) {
                            this.reportClaimFailure();
                            return false;
                        }

                        this.outEndpoint = endpoint;
                    }
                }
            }
        }

        // Both directions are required because input is read from inEndpoint and every light bar,
        // rumble and reset report goes to outEndpoint.
        if (this.inEndpoint == null || this.outEndpoint == null) {
            this.reportClaimFailure();
            return false;
        }

        UsbInterface usbInterface = this.usbInterface;
        if (usbInterface != null && !this.legacyDevice) {
            // Read the motion sensor calibration report
            byte[] buffer = new byte[37];
            int index = usbInterface.getId();
            int type = 3;
            // HID class GET_REPORT to the interface: wValue 0x0302 asks for feature report 2, and
            // the timeout works out to 3000 ms; success requires all 37 bytes, otherwise
            // calibration stays unset.
            int requestType = UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | 0x01;
            int request = 1;
            boolean success = connection.controlTransfer(requestType, request, type << 8 | 0x02, index, buffer, buffer.length, type * 1000) == buffer.length;
            if (success) {
                int[] calibrationData = new int[buffer.length];

                for(int j = 0; j < calibrationData.length; ++j) {
                    calibrationData[j] = buffer[j] & 255;
                }

                // Fields are little-endian signed 16-bit values starting at byte 1; the short cast
                // restores the sign, so bytes 0x18, 0xFC give -1000.
                this.axisCalibrations[0].center = (short) (calibrationData[2] << 8 | calibrationData[1]);
                this.axisCalibrations[1].center = (short)(calibrationData[4] << 8 | calibrationData[3]);
                this.axisCalibrations[2].center = (short)(calibrationData[6] << 8 | calibrationData[5]);
                short gyroPitchPlus = (short)(calibrationData[8] << 8 | calibrationData[7]);
                short gyroPitchMinus = (short)(calibrationData[10] << 8 | calibrationData[9]);
                short gyroYawPlus = (short)(calibrationData[12] << 8 | calibrationData[11]);
                short gyroYawMinus = (short)(calibrationData[14] << 8 | calibrationData[13]);
                short gyroRollPlus = (short)(calibrationData[16] << 8 | calibrationData[15]);
                short gyroRollMinus = (short)(calibrationData[18] << 8 | calibrationData[17]);
                short gyroSpeed2xPlus = (short)(calibrationData[20] << 8 | calibrationData[19]);
                short gyroSpeed2xMinus = (short)(calibrationData[22] << 8 | calibrationData[21]);
                short accelXPlus = (short)(calibrationData[24] << 8 | calibrationData[23]);
                short accelXMinus = (short)(calibrationData[26] << 8 | calibrationData[25]);
                short accelYPlus = (short)(calibrationData[28] << 8 | calibrationData[27]);
                short accelYMinus = (short)(calibrationData[30] << 8 | calibrationData[29]);
                short accelZPlus = (short)(calibrationData[32] << 8 | calibrationData[31]);
                short accelZMinus = (short)(calibrationData[34] << 8 | calibrationData[33]);
                int gyroSpeedPlus = gyroSpeed2xPlus;
                int gyroSpeedMinus = gyroSpeed2xMinus;
                // Gyro scale is the sum of the two speed values times 16, shared by all three gyro
                // axes, while each axis range is its plus reading minus its minus reading.
                int gyroSpeed = gyroSpeedPlus + gyroSpeedMinus;
                gyroSpeed *= 16;
                this.axisCalibrations[0].scale = gyroSpeed;
                this.axisCalibrations[0].range = gyroPitchPlus - gyroPitchMinus;
                this.axisCalibrations[1].scale = gyroSpeed;
                this.axisCalibrations[1].range = gyroYawPlus - gyroYawMinus;
                this.axisCalibrations[2].scale = gyroSpeed;
                this.axisCalibrations[2].range = gyroRollPlus - gyroRollMinus;
                // The accelerometer center is the midpoint of the plus and minus readings; with
                // plus 8000 and minus -8000 the range is 16000 and the center 0, so a raw 8000
                // scales to 8000 * 16384 / 16000 = 8192.
                int accelXRange = accelXPlus - accelXMinus;
                this.axisCalibrations[3].center = accelXPlus - (accelXRange / 2);
                this.axisCalibrations[3].scale = 16384;
                this.axisCalibrations[3].range = accelXRange;
                int accelYRange = accelYPlus - accelYMinus;
                this.axisCalibrations[4].center = accelYPlus - (accelYRange / 2);
                this.axisCalibrations[4].scale = 16384;
                this.axisCalibrations[4].range = accelYRange;
                int accelZRange = accelZPlus - accelZMinus;
                this.axisCalibrations[5].center = accelZPlus - (accelZRange / 2);
                this.axisCalibrations[5].scale = 16384;
                this.axisCalibrations[5].range = accelZRange;
                this.calibrated = this.axisCalibrations[0].range != 0 &&
                                  this.axisCalibrations[1].range != 0 &&
                                  this.axisCalibrations[2].range != 0 &&
                                  this.axisCalibrations[5].range != 0;
            }
        }

        // The timer thread is a daemon and the first poll runs at once; calibration is already
        // filled before it starts.
        this.pollTimer = new Timer("Native USB DualShock Thread", true);
        this.pollTimer.scheduleAtFixedRate(new InputPollTask(this), 0L, 10L);
        if (!this.legacyDevice) {
            // Output report setting the light bar color; retried later if it fails
            byte[] buffer = new byte[]{5, -9, 4, 0, 0, 0, this.ledRed, this.ledGreen, this.ledBlue, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 80, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

            try {
                // On a short write, one retry is scheduled after 500 ms on the poll timer. Exceptions
                // are swallowed, so open still returns true.
                int size = connection.bulkTransfer(this.outEndpoint, buffer, buffer.length, 100);
                if (size != buffer.length) {
                    this.pollTimer.schedule(new ThirdOutputReportTask(this, buffer), 500L);
                }
            } catch (Exception e) {
            }
        }

        // Registration happens only on the success path, after the endpoints and timer exist.
        this.listener.addCallback2(this);
        return true;
    }

    @Override
    public final void close() {
        if (!this.closed) {
            try {
                // Sent before super.close because the base closes the connection; any failure is
                // ignored so teardown still proceeds.
                byte[] resetData = new byte[]{5, -9, 4, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, 80, 23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                this.connection.bulkTransfer(this.outEndpoint, resetData, resetData.length, 100);
            } catch (Exception e) {
            }

            super.close();
        }
    }

    @Override
    public final void parseReport(ByteBuffer buffer) {
        // Reports shorter than 64 bytes are dropped without touching state or notifying the
        // listener; the first read starts at the buffer's current position.
        if (buffer.limit() >= 64) {
            // Skip the report id
            buffer.get();
            // Sequential reads cover bytes 1-9: sticks, hat and face buttons, two button bytes,
            // then L2 and R2.
            float leftX = normalizeAxis(buffer.get() & 255);
            float leftY = normalizeAxis(buffer.get() & 255);
            float rightX = normalizeAxis(buffer.get() & 255);
            float rightY = normalizeAxis(buffer.get() & 255);
            this.state.sticks.leftX = leftX;
            this.state.sticks.leftY = leftY;
            this.state.sticks.rightX = rightX;
            this.state.sticks.rightY = rightY;
            // Low nibble is the hat direction and the high nibble holds the four face buttons; hat
            // values 8 to 15 all map to RELEASED.
            byte direction_shape = buffer.get();
            int direction = direction_shape & 15;
            ControllerState.ButtonAction dpad = null;
            switch (direction) {
                case 0: dpad = ControllerState.ButtonAction.UP; break;
                case 1: dpad = ControllerState.ButtonAction.UP_RIGHT; break;
                case 2: dpad = ControllerState.ButtonAction.RIGHT; break;
                case 3: dpad = ControllerState.ButtonAction.RIGHT_DOWN; break;
                case 4: dpad = ControllerState.ButtonAction.DOWN; break;
                case 5: dpad = ControllerState.ButtonAction.DOWN_LEFT; break;
                case 6: dpad = ControllerState.ButtonAction.LEFT; break;
                case 7: dpad = ControllerState.ButtonAction.LEFT_UP; break;
                default: dpad = ControllerState.ButtonAction.RELEASED; break;
            }

            this.state.dpad = dpad;
            boolean triangle = (direction_shape & -128) != 0;
            boolean circle = (direction_shape & 64) != 0;
            boolean cross = (direction_shape & 32) != 0;
            boolean square = (direction_shape & 16) != 0;
            byte buttons3 = buffer.get();
            boolean r1 = (buttons3 & 2) != 0;
            boolean l1 = (buttons3 & 1) != 0;
            boolean share = (buttons3 & 16) != 0;
            boolean options = (buttons3 & 32) != 0;
            boolean r3 = (buttons3 & -128) != 0;
            boolean l3 = (buttons3 & 64) != 0;
            byte buttons4 = buffer.get();
            boolean ps = (buttons4 & 1) != 0;
            boolean touchpad = (buttons4 & 2) != 0;
            this.state.setButtons(triangle, circle, cross, square, r1, l1, share, options, r3, l3, ps, touchpad);
            // Triggers are scaled linearly from 0-255 to 0.0-1.0 without a dead zone.
            float l2 = (float)(buffer.get() & 255) / 255.0F;
            float r2 = (float)(buffer.get() & 255) / 255.0F;
            this.state.triggers.left = l2;
            this.state.triggers.right = r2;
            // From here on the code seeks to absolute offsets, so the layout does not depend on
            // how many bytes were read before.
            buffer.position(10);
            int ts_low = buffer.get() & 255;
            int ts_high = buffer.get() & 255;
            // Little-endian 16-bit counter; on the first report accumulatedTime is seeded
            // directly, e.g. ts 300 gives 300 * 16 / 3 = 1600.
            long ts = (long)ts_high << 8 | (long)ts_low;
            if (!this.hasCounter) {
                this.accumulatedTime = ((long)ts) * 16 / 3;
                this.hasCounter = true;
            } else {
                // 16-bit counter, may wrap around
                long delta;
                if (this.lastCounter > ts) {
                    // Wraparound case: last 65530 and ts 4 gives 65535 - 65530 + 4 + 1 = 10 ticks,
                    // which adds 10 * 16 / 3 = 53 after integer division.
                    delta = 65535 - this.lastCounter + ts + 1;
                } else {
                    delta = ts - this.lastCounter;
                }

                this.accumulatedTime += delta * 16 / 3;
            }

            this.lastCounter = ts;
            buffer.position(13);
            int gyroPitchLow = buffer.get() & 255;
            int gyroPitchHigh = buffer.get() & 255;
            int gyroYawLow = buffer.get() & 255;
            int gyroYawHigh = buffer.get() & 255;
            int gyroRollLow = buffer.get() & 255;
            int gyroRollHigh = buffer.get() & 255;
            int accelXLow = buffer.get() & 255;
            int accelXHigh = buffer.get() & 255;
            int accelYLow = buffer.get() & 255;
            int accelYHigh = buffer.get() & 255;
            int accelZLow = buffer.get() & 255;
            int accelZHigh = buffer.get() & 255;
            int gyroPitch = (short)(gyroPitchHigh << 8 | gyroPitchLow);
            int gyroYaw = (short)(gyroYawHigh << 8 | gyroYawLow);
            int gyroRoll = (short)(gyroRollHigh << 8 | gyroRollLow);
            int accelX = (short)(accelXHigh << 8 | accelXLow);
            int accelY = (short)(accelYHigh << 8 | accelYLow);
            int accelZ = (short)(accelZHigh << 8 | accelZLow);
            // Each axis becomes (raw - center) * scale / range in float and is truncated back to
            // int; uncalibrated devices pass raw signed values through.
            if (this.calibrated) {
                gyroPitch = (int)((float)(gyroPitch - this.axisCalibrations[0].center) * ((float)this.axisCalibrations[0].scale / (float)this.axisCalibrations[0].range));
                gyroYaw = (int)((float)(gyroYaw - this.axisCalibrations[1].center) * ((float)this.axisCalibrations[1].scale / (float)this.axisCalibrations[1].range));
                gyroRoll = (int)((float)(gyroRoll - this.axisCalibrations[2].center) * ((float)this.axisCalibrations[2].scale / (float)this.axisCalibrations[2].range));
                accelX = (int)((float)(accelX - this.axisCalibrations[3].center) * ((float)this.axisCalibrations[3].scale / (float)this.axisCalibrations[3].range));
                accelY = (int)((float)(accelY - this.axisCalibrations[4].center) * ((float)this.axisCalibrations[4].scale / (float)this.axisCalibrations[4].range));
                accelZ = (int)((float)(accelZ - this.axisCalibrations[5].center) * ((float)this.axisCalibrations[5].scale / (float)this.axisCalibrations[5].range));
            }

            this.state.setMotion(gyroPitch, gyroYaw, gyroRoll, accelX, accelY, accelZ, this.accumulatedTime);
            buffer.position(33);
            // A negative byte here, i.e. the high bit set, skips touch parsing, so the previous
            // touch state stays in place.
            if (buffer.get() >= 0) {
                int touchIndex = buffer.get() & 255;
                byte touch1_flags = buffer.get();
                int touch1_counter = touch1_flags & 127;
                // A finger counts as down when bit 7 of its flag byte is clear; the low seven bits
                // are its tracking counter.
                boolean touch1_down = (touch1_flags & 128) == 0;
                int touch1_x_low = buffer.get() & 255;
                byte touch1_x_high_y_low = buffer.get();
                int touch1_y_high = buffer.get() & 255;
                // Coordinates are 12-bit values packed in three bytes: with bytes 0x34, 0xA1,
                // 0x5B, x is 0x34 | 0x1 << 8 = 308 and y is 0xA | 0x5B << 4 = 1466.
                int touch1_x = touch1_x_low | (touch1_x_high_y_low & 15) << 8;
                int touch1_y = (touch1_x_high_y_low & 240) >> 4 | touch1_y_high << 4;
                byte touch2_flags = buffer.get();
                int touch2_counter = touch2_flags & 127;
                boolean touch2_down = (touch2_flags & 128) == 0;
                int touch2_x_low = buffer.get() & 255;
                byte touch2_x_high_y_low = buffer.get();
                byte touch2_y_high = buffer.get();
                int touch2_x = touch2_x_low | (touch2_x_high_y_low & 15) << 8;
                int touch2_y = (touch2_y_high & 255) << 4 | (touch2_x_high_y_low & 255) >> 4;
                this.state.setTouch(touchIndex, touch1_counter, touch1_x, touch1_y, touch1_down, touch2_counter, touch2_x, touch2_y, touch2_down);
            }

            this.listener.onEvent(this.id, this.state);
        }
    }

    @Override
    public final void sendRumble(short low, short high) {
        try {
            if (this.closed) return;
            // The short values are narrowed to their low 8 bits (0x1234 sends 0x34), and the LED
            // bytes are repeated so the light bar color is kept; the transfer result and any
            // exception are ignored.
            this.connection.bulkTransfer(this.outEndpoint, new byte[]{5, -1, 0, 0, (byte) high, (byte) low, this.ledRed, this.ledGreen, this.ledBlue, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 32, 100);
        } catch (Exception e) {
        }
    }

    @Override
    public final byte[] getReportBuffer() {
        // Returns the same 64-byte array on every call.
        return this.reportBuffer;
    }

    public static float normalizeAxis(int value) {
        // Maps 0-255 onto -1.0 to 1.0 (0 gives -1.0, 255 gives 1.0) and zeroes magnitudes below
        // 0.05, which sends raw values 122 through 133 to 0.0.
        float normalized = ((float)value / 255.0F * 2.0F) - 1.0F;
        return Math.abs(normalized) < 0.05F ? 0.0F : normalized;
    }
}
