package controller;

/**
 * Pairs a native USB device with the last state forwarded for it.
 */
public final class ControllerInputAdapter {
    public final Object device;
    public final Object state;

    public ControllerInputAdapter(Object device, Object state) {
        this.device = device;
        this.state = state;
    }
}
