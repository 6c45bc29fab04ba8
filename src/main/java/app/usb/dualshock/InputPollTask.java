/*
 * Runs on the device's timer and performs one blocking input read per tick. A zero-byte or failed
 * read that returns in under a second closes the device and stops. A slower failure, such as a
 * 3000 ms timeout, is retried within the same run until a read succeeds or the device closes. A
 * successful read is parsed with its byte count as the buffer limit.
 */
package app.usb.dualshock;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.TimerTask;

public final class InputPollTask extends TimerTask {
    public final NativeUsbDevice device;

    public InputPollTask(NativeUsbDevice device) {
        super();
        this.device = device;
    }

    @Override
    public final void run() {
        NativeUsbDevice device;
        int reportResult;
        do {
            long startTime = System.nanoTime() / 1000000;

            device = this.device;
            byte[] buffer = device.getReportBuffer();
            reportResult = device.connection
                    .bulkTransfer(device.inEndpoint, buffer, buffer.length, 3000);
            if (reportResult == 0) {
                reportResult = -1;
            }

            // A transfer that fails right away means the device is gone
            if (reportResult == -1 && System.nanoTime() / 1000000 - startTime < 1000) {
                device.close();
                break;
            }
        } while (reportResult == -1 && !device.closed);

        if (reportResult != -1 && !device.closed) {
            device.parseReport(ByteBuffer.wrap(device.getReportBuffer(), 0, reportResult).order(ByteOrder.LITTLE_ENDIAN));
        }
    }
}
