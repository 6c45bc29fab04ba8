/*
 * Stand-in for a Sony controller on the USB host (DualShock 4, DualSense): the UsbDevice with its HID
 * interface and 64-byte endpoints, the answer to the motion calibration request (HID GET_REPORT), the
 * input reports of the buttons, sticks, triggers and d-pad a run sets, and the output reports (light
 * bar, rumble) the app's driver sends, kept in order. A test-scope shadow of UsbDeviceConnection
 * routes the app's transfers here (src/test/java/usbpad/ShadowStandInUsbDeviceConnection).
 */
package usbpad;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class SonyUsbPad {

    public enum Button {
        SQUARE, CROSS, CIRCLE, TRIANGLE, L1, R1, L2, R2, SHARE, OPTIONS, L3, R3, PS, TOUCHPAD
    }

    /** Pads by device name, so a connection finds the pad of its UsbDevice. */
    public static final Map<String, SonyUsbPad> ATTACHED = new ConcurrentHashMap<>();
    public static int nextAddress = 1;

    public final int vendorId;
    public final int productId;
    public final String productName;
    public final UsbDevice usbDevice;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;
    public final int fileDescriptor;

    /** Sticks, triggers 0..255 (128 = centre); hat 0..7 clockwise from up, 8 = released. */
    public int leftX = 128, leftY = 128, rightX = 128, rightY = 128;
    public int l2, r2;
    public int hat = 8;
    public final boolean[] buttons = new boolean[Button.values().length];

    public final List<byte[]> outputReports = new ArrayList<>();
    public final List<Integer> claimedInterfaces = new ArrayList<>();
    public volatile boolean unplugged;
    public volatile boolean open;
    public int counter;
    public int timestamp;

    protected SonyUsbPad(int vendorId, int productId, String productName) {
        this.vendorId = vendorId;
        this.productId = productId;
        this.productName = productName;
        int address;
        synchronized (SonyUsbPad.class) {
            address = nextAddress++;
        }
        this.fileDescriptor = 100 + address;
        inEndpoint = new UsbEndpoint(0x84, 3, 64, 4);
        outEndpoint = new UsbEndpoint(0x03, 3, 64, 4);
        UsbInterface hid = new UsbInterface(3, 0, productName, 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{inEndpoint, outEndpoint});
        UsbConfiguration configuration = new UsbConfiguration(1, productName, 0xC0, 250);
        configuration.setInterfaces(new Parcelable[]{hid});
        String name = String.format("/dev/bus/usb/001/%03d", address);
        usbDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Sony Interactive Entertainment", productName, "1.00",
                new UsbConfiguration[]{configuration}, "standin-" + address, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        ATTACHED.put(name, this);
    }

    public static SonyUsbPad forDevice(UsbDevice device) {
        return device == null ? null : ATTACHED.get(device.getDeviceName());
    }

    // ---- what a run sets ----

    public final synchronized void setButton(Button button, boolean pressed) {
        buttons[button.ordinal()] = pressed;
    }

    public final synchronized void setSticks(int leftX, int leftY, int rightX, int rightY) {
        this.leftX = leftX;
        this.leftY = leftY;
        this.rightX = rightX;
        this.rightY = rightY;
    }

    public final synchronized void setTriggers(int l2, int r2) {
        this.l2 = l2;
        this.r2 = r2;
    }

    public final synchronized void setDpad(int hat) {
        this.hat = hat;
    }

    /** From now on every input read fails at once, as when the cable is pulled. */
    public final void unplug() {
        unplugged = true;
        ATTACHED.remove(usbDevice.getDeviceName());
    }

    // ---- what the driver sends ----

    public final synchronized List<byte[]> outputReports() {
        return new ArrayList<>(outputReports);
    }

    /** 0xRRGGBB of the last output report that set the light bar, -1 before any. */
    public abstract int lightBarColor();

    /** {right (weak) motor, left (strong) motor} of the last output report that set rumble, null before any. */
    public abstract int[] rumble();

    /** The last output report with this id, at least minLength bytes, whose byte flagIndex has flag set; null before any. */
    public final synchronized byte[] lastOutputReport(int reportId, int minLength, int flagIndex, int flag) {
        for (int i = outputReports.size() - 1; i >= 0; i--) {
            byte[] report = outputReports.get(i);
            if (report.length >= minLength && report[0] == reportId && (report[flagIndex] & flag) != 0) {
                return report;
            }
        }
        return null;
    }

    // ---- the USB transport, called through the connection ----

    public final boolean claimInterface(int interfaceId) {
        if (unplugged) {
            return false;
        }
        open = true;
        synchronized (this) {
            claimedInterfaces.add(interfaceId);
        }
        return true;
    }

    public final boolean releaseInterface(int interfaceId) {
        synchronized (this) {
            claimedInterfaces.remove(Integer.valueOf(interfaceId));
        }
        return true;
    }

    /**
     * Answers HID GET_REPORT (0xA1, 1) for the calibration feature report; other requests stall (-1).
     */
    public final int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length) {
        if (unplugged) {
            return -1;
        }
        if (requestType == 0xA1 && request == 1 && (value & 0xFF) == calibrationReportId()) {
            byte[] calibration = calibrationReport();
            int n = Math.min(length, calibration.length);
            System.arraycopy(calibration, 0, buffer, offset, n);
            return n;
        }
        return -1;
    }

    public final int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (unplugged || !open) {
            return -1;
        }
        if (endpoint.getDirection() == 128) {
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                return -1;
            }
            byte[] report;
            synchronized (this) {
                report = inputReport();
            }
            int n = Math.min(length, report.length);
            System.arraycopy(report, 0, buffer, offset, n);
            return n;
        }
        byte[] report = new byte[length];
        System.arraycopy(buffer, offset, report, 0, length);
        synchronized (this) {
            outputReports.add(report);
        }
        return length;
    }

    public final void close() {
        open = false;
    }

    // ---- report layouts ----

    public abstract int calibrationReportId();

    public abstract byte[] calibrationReport();

    public abstract byte[] inputReport();

    public final boolean pressed(Button button) {
        return buttons[button.ordinal()];
    }

    /** Face buttons and hat as both pads send them: hat in the low nibble, □ 0x10, × 0x20, ○ 0x40, △ 0x80. */
    public final int faceByte() {
        return (hat & 0x0F) | (pressed(Button.SQUARE) ? 0x10 : 0) | (pressed(Button.CROSS) ? 0x20 : 0)
                | (pressed(Button.CIRCLE) ? 0x40 : 0) | (pressed(Button.TRIANGLE) ? 0x80 : 0);
    }

    /** L1 0x01, R1 0x02, L2 0x04, R2 0x08, Share/Create 0x10, Options 0x20, L3 0x40, R3 0x80. */
    public final int shoulderByte() {
        return (pressed(Button.L1) ? 0x01 : 0) | (pressed(Button.R1) ? 0x02 : 0) | (pressed(Button.L2) || l2 > 0 ? 0x04 : 0)
                | (pressed(Button.R2) || r2 > 0 ? 0x08 : 0) | (pressed(Button.SHARE) ? 0x10 : 0) | (pressed(Button.OPTIONS) ? 0x20 : 0)
                | (pressed(Button.L3) ? 0x40 : 0) | (pressed(Button.R3) ? 0x80 : 0);
    }

    /** A calibration block of both pads' layout after the report id: gyro bias, gyro ranges, gyro speed, accel ranges. */
    public static byte[] calibration(int reportId, int length) {
        byte[] data = new byte[length];
        data[0] = (byte) reportId;
        short[] values = {0, 0, 0, 8704, -8704, 8704, -8704, 8704, -8704, 540, 540, 8192, -8192, 8192, -8192, 8192, -8192};
        for (int i = 0; i < values.length; i++) {
            data[1 + 2 * i] = (byte) values[i];
            data[2 + 2 * i] = (byte) (values[i] >> 8);
        }
        return data;
    }
}
