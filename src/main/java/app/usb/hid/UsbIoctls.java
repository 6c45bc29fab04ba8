package app.usb.hid;

/**
 * The usbdevfs requests the DualSense audio interface needs.
 */
public final class UsbIoctls {
    /**
     * USBDEVFS_SETINTERFACE: selects an alternate setting of an interface.
     */
    public static final int INTERFACE_REQUEST = 0x80085504;

    public static class InterfaceRequest {
        public int interfaceId;
        public int altsetting;
    }
}
