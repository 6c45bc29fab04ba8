/*
 * Holds one input device's identity, axis assignments, trigger deadzone and vibration handles as a
 * value object filled once through the constructor. Every field except the two trigger-usage flags
 * is final, so those flags are the only state callers can change afterwards. describe() dumps
 * every field for logs, while toString() gives only the device name for display.
 */
package gamepad;

import android.os.Vibrator;
import android.os.VibratorManager;

public final class GamepadContext {
    public final int deviceId;
    public final int productId;
    public final int vendorId;
    public final String descriptor;
    public final String deviceName;
    public final InputDeviceHelper.DualSenseMappingType2 gamepadType;
    public final InputDeviceHelper.ControllerState gamepadSubType;
    public final int leftTriggerAxis;
    public final int rightTriggerAxis;
    public final int rightStickXAxis;
    public final int rightStickYAxis;
    public final int hatXAxis;
    public final int hatYAxis;
    /**
     * Stored as given; the constructor applies no range check to the deadzone.
     */
    public final float triggerDeadzone;
    public boolean isUsingLeftTriggerAxis = false;
    public boolean isUsingRightTriggerAxis = false;
    public final boolean isUsbInputDevice;
    /**
     * Both vibration handles are stored as passed, and the constructor does not check either for
     * null.
     */
    public final VibratorManager vibratorManager;
    public final Vibrator vibrator;

    public GamepadContext(
        int deviceId,
        int productId,
        int vendorId,
        String descriptor,
        String deviceName,
        InputDeviceHelper.DualSenseMappingType2 gamepadType,
        InputDeviceHelper.ControllerState gamepadSubType,
        int leftTriggerAxis,
        int rightTriggerAxis,
        int rightStickXAxis,
        int rightStickYAxis,
        int hatXAxis,
        int hatYAxis,
        float triggerDeadzone,
        boolean isUsbInputDevice,
        VibratorManager vibratorManager,
        Vibrator vibrator
    ) {
        this.deviceId = deviceId;
        this.productId = productId;
        this.vendorId = vendorId;
        // A null descriptor becomes the empty string and a null name becomes "Controller", so
        // describe(), toString() and other readers of these two fields never see null.
        this.descriptor = descriptor != null ? descriptor : "";
        this.deviceName = deviceName != null ? deviceName : "Controller";
        this.gamepadType = gamepadType;
        this.gamepadSubType = gamepadSubType;
        this.leftTriggerAxis = leftTriggerAxis;
        this.rightTriggerAxis = rightTriggerAxis;
        this.rightStickXAxis = rightStickXAxis;
        this.rightStickYAxis = rightStickYAxis;
        this.hatXAxis = hatXAxis;
        this.hatYAxis = hatYAxis;
        this.triggerDeadzone = triggerDeadzone;
        this.isUsbInputDevice = isUsbInputDevice;
        this.vibratorManager = vibratorManager;
        this.vibrator = vibrator;
    }

    /**
     * Reads the two mutable trigger flags at call time, so the same object can describe
     * differently before and after those flags change.
     */
    public final String describe() {
        return "GamepadContext{deviceId=" + this.deviceId + ", productId='" + this.productId + "', vendorId='" + this.vendorId + "', descriptor='" + this.descriptor + "', deviceName='" + this.deviceName + "', gamepadType=" + this.gamepadType + ", gamepadSubType=" + this.gamepadSubType + ", leftTriggerAxis=" + this.leftTriggerAxis + ", rightTriggerAxis=" + this.rightTriggerAxis + ", rightStickXAxis=" + this.rightStickXAxis + ", rightStickYAxis=" + this.rightStickYAxis + ", hatXAxis=" + this.hatXAxis + ", hatYAxis=" + this.hatYAxis + ", triggerDeadzone=" + this.triggerDeadzone + ", isUsingLeftTriggerAxis=" + this.isUsingLeftTriggerAxis + ", isUsingRightTriggerAxis=" + this.isUsingRightTriggerAxis + ", isUsbInputDevice=" + this.isUsbInputDevice + "}";
    }

    @Override
    public final String toString() {
        // The name follows a label and a newline, in single quotes; a device built with a null
        // name prints the label, then 'Controller'.
        return "Gamepad name:\n'" + this.deviceName + '\'';
    }
}
