/*
 * Robolectric shadow that sends each UsbDeviceConnection call to the SonyUsbPad for the
 * connection's device. The pad is looked up on first use from the real connection's private
 * mDevice field and cached, so every method goes through pad(). Without a matching pad, boolean
 * calls give false, int calls give -1 and close does nothing. Overloads without an offset pass
 * offset 0, so both forms reach the pad's offset-based methods.
 */
package usbpad;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Routes a UsbDeviceConnection opened on a stand-in pad's device to that pad (stubs/usbpad).
 * Connections to other devices fail every transfer.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStandInUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection realConnection;
    private SonyUsbPad pad;

    /**
     * A failed lookup leaves pad null, so each later call repeats forDevice until a pad is found.
     */
    private SonyUsbPad pad() {
        if (pad == null) {
            UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
            pad = SonyUsbPad.forDevice(device);
        }
        return pad;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // Only the interface id reaches the pad; force is ignored.
        return pad() != null && pad().claimInterface(usbInterface.getId());
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return pad() != null && pad().releaseInterface(usbInterface.getId());
    }

    @Implementation
    protected boolean setInterface(UsbInterface usbInterface) {
        // The interface is not passed on, so success only means the pad exists and is still
        // plugged in.
        return pad() != null && !pad().unplugged;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        // The timeout is dropped for control transfers but passed on for bulk ones.
        return pad() == null ? -1 : pad().controlTransfer(requestType, request, value, index, buffer, 0, length);
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        return pad() == null ? -1 : pad().controlTransfer(requestType, request, value, index, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return pad() == null ? -1 : pad().bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return pad() == null ? -1 : pad().bulkTransfer(endpoint, buffer, offset, length, timeout);
    }

    @Implementation
    protected int getFileDescriptor() {
        return pad() == null ? -1 : pad().fileDescriptor;
    }

    @Implementation
    protected void close() {
        if (pad() != null) {
            pad().close();
        }
    }
}
