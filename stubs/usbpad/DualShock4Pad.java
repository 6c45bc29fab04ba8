/*
 * Stand-in for a DualShock 4 (054C:09CC by default) on the USB host: 64-byte input report 0x01,
 * calibration feature report 0x02 (37 bytes), 32-byte output report 0x05 (rumble, light bar).
 */
package usbpad;

public final class DualShock4Pad extends SonyUsbPad {

    public DualShock4Pad() {
        this(2508);
    }

    public DualShock4Pad(int productId) {
        super(1356, productId, "Wireless Controller");
    }

    @Override
    public int calibrationReportId() {
        return 0x02;
    }

    @Override
    public byte[] calibrationReport() {
        return calibration(0x02, 37);
    }

    /** [1-4] sticks, [5] hat and face, [6] shoulders, [7] PS, pad and counter, [8] L2, [9] R2, [10-11] timestamp, [13-24] motion, [33-42] touch. */
    @Override
    public byte[] inputReport() {
        byte[] report = new byte[64];
        report[0] = 0x01;
        report[1] = (byte) leftX;
        report[2] = (byte) leftY;
        report[3] = (byte) rightX;
        report[4] = (byte) rightY;
        report[5] = (byte) faceByte();
        report[6] = (byte) shoulderByte();
        counter = (counter + 1) & 0x3F;
        report[7] = (byte) ((pressed(Button.PS) ? 0x01 : 0) | (pressed(Button.TOUCHPAD) ? 0x02 : 0) | counter << 2);
        report[8] = (byte) l2;
        report[9] = (byte) r2;
        timestamp = (timestamp + 188) & 0xFFFF;
        report[10] = (byte) timestamp;
        report[11] = (byte) (timestamp >> 8);
        report[23] = (byte) 0x00;
        report[24] = (byte) 0x20;
        report[33] = 0x00;
        report[34] = (byte) counter;
        report[35] = (byte) 0x80;
        report[39] = (byte) 0x80;
        return report;
    }

    @Override
    public synchronized int lightBarColor() {
        byte[] report = lastOutputReport(0x05, 9, 1, 0x02);
        return report == null ? -1 : (report[6] & 0xFF) << 16 | (report[7] & 0xFF) << 8 | (report[8] & 0xFF);
    }

    @Override
    public synchronized int[] rumble() {
        byte[] report = lastOutputReport(0x05, 6, 1, 0x01);
        return report == null ? null : new int[]{report[4] & 0xFF, report[5] & 0xFF};
    }
}
