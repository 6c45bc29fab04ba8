/*
 * The same one-shot resend as OutputReportTask, used by DualSenseUsbDevice.open() for its second
 * report: it skips when closed and otherwise makes one 100 ms transfer whose result is ignored.
 */
package app.usb.dualshock;

import java.util.TimerTask;

public final class SecondOutputReportTask extends TimerTask {
    public final byte[] report;
    public final DualSenseUsbDevice owner;

    public SecondOutputReportTask(DualSenseUsbDevice device, byte[] report) {
        super();
        this.owner = device;
        this.report = report;
    }

    @Override
    public final void run() {
        NativeUsbDevice device = owner;

        if (device.closed) {
            return;
        }

        device.connection.bulkTransfer(device.outEndpoint, report, report.length, 100);
    }
}
