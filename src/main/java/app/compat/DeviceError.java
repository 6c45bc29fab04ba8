package app.compat;

/**
 * Declaration order is read through ordinal() by the streaming activities' error toasts.
 */
public enum DeviceError {
    COULD_NOT_OPEN_DEVICE,
    COULD_NOT_REQUEST_USB_PERMISSION,
    COULD_NOT_CLAIM_DEVICE
}
