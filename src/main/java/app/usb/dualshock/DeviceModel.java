/*
 * Three models, with UNKNOWN first so that its ordinal is 0.
 */
package app.usb.dualshock;

public enum DeviceModel {
    UNKNOWN,
    DUALSHOCK,
    DUALSENSE
}
