package mapping;

import controller.ControllerInputAdapter;

/**
 * One native USB controller while streaming: its device and state, and the button word last
 * queued for it.
 */
public final class ControllerSession {
    public final ControllerInputAdapter adapter;
    public short buttons;

    public ControllerSession(ControllerInputAdapter adapter) {
        this.adapter = adapter;
    }
}
