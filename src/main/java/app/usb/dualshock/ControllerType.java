package app.usb.dualshock;

/**
 * The button layout a USB controller's state is reported in.
 */
public enum ControllerType {
    PLAYSTATION,
    XBOX
}
