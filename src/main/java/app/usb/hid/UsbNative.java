/*
 * Keeps open USB connections and their devices keyed by file descriptor. ioctl handles one
 * usbdevfs request, selecting an interface alternate setting, through
 * UsbDeviceConnection.setInterface. A connection must be registered before ioctl or HidWriter can
 * find it.
 */
package app.usb.hid;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.concurrent.ConcurrentHashMap;

/**
 * usbdevfs requests on an open device, addressed by its file descriptor and carried out through
 * android.hardware.usb.
 */
public final class UsbNative {
    public static final UsbNative INSTANCE = new UsbNative();

    /**
     * Concurrent maps, so registration and lookups on different threads need no extra lock.
     */
    public final ConcurrentHashMap<Integer, UsbDeviceConnection> connections = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Integer, UsbDevice> devices = new ConcurrentHashMap<>();

    public final void register(UsbDevice device, UsbDeviceConnection connection) {
        // Registering the same descriptor again replaces the earlier entry; nothing here removes
        // entries.
        int fd = connection.getFileDescriptor();
        connections.put(fd, connection);
        devices.put(fd, device);
    }

    /**
     * Returns 0 on success and -1 when the request fails or the descriptor is unknown.
     */
    public final int ioctl(int fd, int request, UsbIoctls.InterfaceRequest argument) {
        UsbDeviceConnection connection = connections.get(fd);
        UsbDevice device = devices.get(fd);
        // Any other request code is refused, as is an unregistered descriptor.
        if (connection == null || device == null || request != UsbIoctls.INTERFACE_REQUEST) {
            return -1;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // Each alternate setting is its own UsbInterface; for example interfaceId 3 with
            // altsetting 1 selects the one whose getId is 3 and getAlternateSetting is 1.
            if (usbInterface.getId() == argument.interfaceId && usbInterface.getAlternateSetting() == argument.altsetting) {
                return connection.setInterface(usbInterface) ? 0 : -1;
            }
        }
        // No interface with that id and setting exists.
        return -1;
    }
}
