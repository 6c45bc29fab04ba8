package gamepad;

/**
 * One gamepad's state as the input channel sends it: the button mask, both triggers
 * (0..65535) and both sticks (-32767..32767).
 */
public class GamepadState {
    public byte gamepadIndex;
    public short buttons;
    public int leftTrigger;
    public int rightTrigger;
    public int leftStickX;
    public int leftStickY;
    public int rightStickX;
    public int rightStickY;

    public GamepadState() {
    }

    public GamepadState(GamepadState other) {
        this.gamepadIndex = other.gamepadIndex;
        this.buttons = other.buttons;
        this.leftTrigger = other.leftTrigger;
        this.rightTrigger = other.rightTrigger;
        this.leftStickX = other.leftStickX;
        this.leftStickY = other.leftStickY;
        this.rightStickX = other.rightStickX;
        this.rightStickY = other.rightStickY;
    }

    /**
     * True when any stick axis differs from the other state.
     */
    public boolean axesDiffer(GamepadState other) {
        return leftStickX != other.leftStickX || leftStickY != other.leftStickY || rightStickX != other.rightStickX || rightStickY != other.rightStickY;
    }
}
