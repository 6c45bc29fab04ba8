/*
 * Holds the latest decoded input of one USB controller: sticks, triggers, d-pad, buttons, motion
 * and touch. setButtons stores each button flag under a mask that depends on the controller type.
 * setMotion and setTouch overwrite the sensor fields. copyFrom turns this object into a value copy
 * of another and reuses those two setters. Nothing here synchronizes access to the public fields.
 */
package app.usb.dualshock;

import android.util.SparseBooleanArray;

/**
 * Last decoded state of a USB controller. For the XBOX type the buttons are keyed by the Xbox
 * button masks, for PLAYSTATION by the hardware bits of the report.
 */
public final class ControllerState {
    /**
     * Fixed at construction and not touched by copyFrom, so copying from a state of the other type
     * brings button keys of the source's layout.
     */
    public final ControllerType type;
    /**
     * The nested holders are final, so copyFrom copies values into them rather than sharing
     * another state's instances.
     */
    public final StickState sticks = new StickState();
    public final TriggerState triggers = new TriggerState();
    /**
     * RELEASED means no direction is held.
     */
    public ButtonAction dpad = ButtonAction.RELEASED;
    /**
     * Keys are button masks and values whether pressed; every setButtons call writes its whole
     * layout, so after the first call each key is present.
     */
    public final SparseBooleanArray buttons = new SparseBooleanArray();

    public int gyroPitch;
    public int gyroYaw;
    public int gyroRoll;
    public int accelX;
    public int accelY;
    public int accelZ;
    public long motionTimestamp;

    public int touchIndex;
    public int touch1Counter;
    public int touch1X;
    public int touch1Y;
    public boolean touch1Down;
    public int touch2Counter;
    public int touch2X;
    public int touch2Y;
    public boolean touch2Down;

    public ControllerState(ControllerType type) {
        this.type = type;
    }

    /**
     * Ordinals 0 to 7 are the directions in the order the streaming activities switch on them.
     */
    public enum ButtonAction {
        UP,
        RIGHT,
        DOWN,
        LEFT,
        UP_RIGHT,
        RIGHT_DOWN,
        DOWN_LEFT,
        LEFT_UP,
        /**
         * Ordinal 8, outside the eight direction ordinals.
         */
        RELEASED
    }

    public static final class StickState {
        public float leftX;
        public float leftY;
        public float rightX;
        public float rightY;
    }

    public static final class TriggerState {
        public float left;
        public float right;
    }

    public final void setButtons(boolean triangle, boolean circle, boolean cross, boolean square, boolean r1, boolean l1,
                                 boolean share, boolean options, boolean r3, boolean l3, boolean ps, boolean touchpad) {
        // A null type fails this check and takes the PlayStation layout.
        if (ControllerType.XBOX.equals(type)) {
            // Keys differ by layout: cross is stored under 0x10 here but under 0x20 below, so a
            // reader must look up masks matching type.
            buttons.put(0x80, triangle);
            buttons.put(0x20, circle);
            buttons.put(0x10, cross);
            buttons.put(0x40, square);
            buttons.put(0x2000, r1);
            buttons.put(0x1000, l1);
            buttons.put(0x8, share);
            buttons.put(0x4, options);
            buttons.put(0x8000, r3);
            buttons.put(0x4000, l3);
            // The Xbox layout has no key for touchpad, so that flag is dropped.
            buttons.put(0x2, ps);
        } else {
            buttons.put(0x80, triangle);
            buttons.put(0x40, circle);
            buttons.put(0x20, cross);
            buttons.put(0x10, square);
            buttons.put(0x200, r1);
            buttons.put(0x100, l1);
            buttons.put(0x1000, share);
            buttons.put(0x2000, options);
            buttons.put(0x8000, r3);
            buttons.put(0x4000, l3);
            // PlayStation keys go past 16 bits (0x10000, 0x20000), which still fit in an int key.
            buttons.put(0x10000, ps);
            buttons.put(0x20000, touchpad);
        }
    }

    public final void setMotion(int gyroPitch, int gyroYaw, int gyroRoll, int accelX, int accelY, int accelZ, long timestamp) {
        this.gyroPitch = gyroPitch;
        this.gyroYaw = gyroYaw;
        this.gyroRoll = gyroRoll;
        this.accelX = accelX;
        this.accelY = accelY;
        this.accelZ = accelZ;
        this.motionTimestamp = timestamp;
    }

    public final void setTouch(int touchIndex, int touch1Counter, int touch1X, int touch1Y, boolean touch1Down,
                               int touch2Counter, int touch2X, int touch2Y, boolean touch2Down) {
        this.touchIndex = touchIndex;
        this.touch1Counter = touch1Counter;
        this.touch1X = touch1X;
        this.touch1Y = touch1Y;
        this.touch1Down = touch1Down;
        this.touch2Counter = touch2Counter;
        this.touch2X = touch2X;
        this.touch2Y = touch2Y;
        this.touch2Down = touch2Down;
    }

    public final void copyFrom(ControllerState other) {
        sticks.leftX = other.sticks.leftX;
        sticks.leftY = other.sticks.leftY;
        sticks.rightX = other.sticks.rightX;
        sticks.rightY = other.sticks.rightY;
        triggers.left = other.triggers.left;
        triggers.right = other.triggers.right;
        dpad = other.dpad;
        // Clearing first removes keys that only this state had, so buttons ends up holding exactly
        // the other's entries.
        buttons.clear();
        for (int i = 0; i < other.buttons.size(); i++) {
            buttons.put(other.buttons.keyAt(i), other.buttons.valueAt(i));
        }
        setMotion(other.gyroPitch, other.gyroYaw, other.gyroRoll, other.accelX, other.accelY, other.accelZ, other.motionTimestamp);
        // type is not copied.
        setTouch(other.touchIndex, other.touch1Counter, other.touch1X, other.touch1Y, other.touch1Down,
                other.touch2Counter, other.touch2X, other.touch2Y, other.touch2Down);
    }
}
