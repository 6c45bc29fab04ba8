/*
 * One-shot timer task with a DualShockDevice owner: unless that device is closed, it writes the
 * stored report once to the OUT endpoint with a 100 ms timeout.
 */
package app.usb.dualshock;

import java.util.TimerTask;

public final class ThirdOutputReportTask extends TimerTask {
    public final byte[] report;
    public final DualShockDevice owner;

    public ThirdOutputReportTask(DualShockDevice owner, byte[] report) {
        super();
        this.owner = owner;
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
