/*
 * Base for USB controllers that own a UsbDeviceConnection, the claimed interface and endpoints,
 * and a poll timer; subclasses find the endpoints and start the timer in open, and this close
 * tears them down in a fixed order.
 */
package app.usb.dualshock;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import app.compat.Callback;

import java.util.Timer;

public abstract class NativeUsbDevice extends AbstractReportDevice {
    public final UsbDeviceConnection connection;
    public final UsbDevice usbDevice;
    public UsbInterface usbInterface;
    public UsbEndpoint inEndpoint;
    public UsbEndpoint outEndpoint;
    public Timer pollTimer;
    /**
     * Set once by close and checked by subclasses before they open or write.
     */
    public boolean closed;

    public NativeUsbDevice(UsbDevice usbDevice, UsbDeviceConnection connection, DeviceModel deviceModel, int controllerIndex, Callback listener) {
        super(deviceModel, controllerIndex, usbDevice.getVendorId(), usbDevice.getProductId(), listener);
        this.usbDevice = usbDevice;
        this.connection = connection;
    }

    @Override
    public void close() {
        if (!this.closed) {
            // Marked closed before the rest of teardown, so repeated calls do nothing and
            // overrides that check the flag, such as the DualShock rumble write, return early
            // here.
            this.closed = true;
            this.sendRumble((short) 0, (short) 0);
            if (this.pollTimer != null) {
                this.pollTimer.cancel();
                this.pollTimer = null;
            }

            // The timer is cancelled before the connection closes so no scheduled task starts a
            // new transfer on it.
            this.connection.close();
            this.listener.removeCallback(this);
        }
    }

    public abstract byte[] getReportBuffer();
    public abstract boolean open();
}
