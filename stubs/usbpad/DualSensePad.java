/*
 * Stand-in for a DualSense (054C:0CE6 by default) on the USB host: 64-byte input report 0x01,
 * calibration feature report 0x05 (41 bytes), 48-byte output report 0x02 (rumble, light bar).
 */
package usbpad;

public final class DualSensePad extends SonyUsbPad {

    public DualSensePad() {
        this(3302);
    }

    public DualSensePad(int productId) {
        super(1356, productId, "DualSense Wireless Controller");
    }

    @Override
    public int calibrationReportId() {
        return 0x05;
    }

    @Override
    public byte[] calibrationReport() {
        return calibration(0x05, 41);
    }

    /** [1-4] sticks, [5] L2, [6] R2, [7] sequence, [8] hat and face, [9] shoulders, [10] PS and pad, [16-27] motion, [28-31] timestamp, [33-40] touch. */
    @Override
    public byte[] inputReport() {
        byte[] report = new byte[64];
        report[0] = 0x01;
        report[1] = (byte) leftX;
        report[2] = (byte) leftY;
        report[3] = (byte) rightX;
        report[4] = (byte) rightY;
        report[5] = (byte) l2;
        report[6] = (byte) r2;
        counter = (counter + 1) & 0xFF;
        report[7] = (byte) counter;
        report[8] = (byte) faceByte();
        report[9] = (byte) shoulderByte();
        report[10] = (byte) ((pressed(Button.PS) ? 0x01 : 0) | (pressed(Button.TOUCHPAD) ? 0x02 : 0));
        report[26] = (byte) 0x00;
        report[27] = (byte) 0x20;
        timestamp = (timestamp + 3000) & 0xFFFF;
        report[28] = (byte) timestamp;
        report[29] = (byte) (timestamp >> 8);
        report[33] = (byte) 0x80;
        report[37] = (byte) 0x80;
        report[41] = (byte) counter;
        return report;
    }

    @Override
    public synchronized int lightBarColor() {
        byte[] report = lastOutputReport(0x02, 48, 2, 0x04);
        return report == null ? -1 : (report[45] & 0xFF) << 16 | (report[46] & 0xFF) << 8 | (report[47] & 0xFF);
    }

    @Override
    public synchronized int[] rumble() {
        byte[] report = lastOutputReport(0x02, 5, 1, 0x01);
        return report == null ? null : new int[]{report[3] & 0xFF, report[4] & 0xFF};
    }
}
