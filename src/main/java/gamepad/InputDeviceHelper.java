/*
 * Classifies Android input devices as gamepads, resolves once per device which axes and vibrators
 * it offers into a GamepadContext, and converts raw key, hat and axis readings into direction
 * codes and button bits. The per-event helpers read that context, so an axis field of -1 means the
 * device lacks it. Two direction encodings coexist: the 0..8 hat grid of getHatDirection and
 * remapHatDirection, and the 0..7 d-pad codes that hatToDpadDirection produces and toDirection
 * reuses for held-key sets. All members are static and keep no state; vibrate drives whichever
 * vibrator the context captured.
 */
package gamepad;

import android.os.Build;
import android.os.CombinedVibration;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;

import java.util.Map;
import java.util.Set;

/**
 * Reads gamepads through Android's input devices: their axes, hat, keys and vibrators, and
 * translates them into the Xbox button masks the streaming activities send.
 */
public final class InputDeviceHelper {

    /**
     * AUTO is only a preference value; a device context holds one of the two others.
     */
    public enum DualSenseMappingType2 {
        AUTO,
        DEFAULT_MAPPING,
        /**
         * Chosen on AUTO when the right stick's X axis reports a minimum of 0 or more.
         */
        FAULTY_MAPPING_DUALSENSE
    }

    public enum ControllerState {
        GENERIC,
        DUALSHOCK,
        DUALSENSE
    }

    /**
     * False for unknown ids and virtual devices. Comparing the masked sources with the whole
     * constant requires all of its bits, class bits included, so a mere overlap with
     * SOURCE_GAMEPAD or SOURCE_JOYSTICK does not qualify.
     */
    public static boolean isGamepad(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null || device.isVirtual()) {
            return false;
        }
        int sources = device.getSources();
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }

    /**
     * Only the exact vendor and product id pairs listed are recognised; every other device,
     * including other products of the same vendor, is GENERIC.
     */
    public static ControllerState getControllerState(InputDevice device) {
        if (device.getVendorId() == 1356) {
            int productId = device.getProductId();
            if (productId == 3302 || productId == 3570) {
                return ControllerState.DUALSENSE;
            }
            if (productId == 2508 || productId == 1476) {
                return ControllerState.DUALSHOCK;
            }
        }
        return ControllerState.GENERIC;
    }

    /**
     * A DualSense takes the chosen mapping; on AUTO it is faulty when its right stick reports
     * 0..1 instead of -1..1. Every other device has the default mapping.
     */
    public static DualSenseMappingType2 getGamepadType(int deviceId, DualSenseMappingType2 preferred) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null || getControllerState(device) != ControllerState.DUALSENSE) {
            return DualSenseMappingType2.DEFAULT_MAPPING;
        }
        // An explicit DEFAULT_MAPPING or FAULTY_MAPPING_DUALSENSE overrides detection; only AUTO
        // or null probes the device.
        if (preferred != null && preferred != DualSenseMappingType2.AUTO) {
            return preferred;
        }
        // AXIS_Z is tried before AXIS_RX, matching the order createGamepadContext uses for the
        // right stick X axis.
        InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_Z);
        if (range == null) {
            range = device.getMotionRange(MotionEvent.AXIS_RX);
        }
        if (range != null && range.getMin() >= 0.0f) {
            return DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE;
        }
        return DualSenseMappingType2.DEFAULT_MAPPING;
    }

    /**
     * Each axis argument of the context is an axis constant or -1 when the device lacks it.
     */
    public static GamepadContext createGamepadContext(int deviceId, DualSenseMappingType2 gamepadType, InputDevice device, boolean isUsbInputDevice) {
        int leftTriggerAxis = -1;
        int rightTriggerAxis = -1;
        // BRAKE and GAS are fallbacks, read only when the dedicated trigger axis is missing.
        if (device.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null) {
            leftTriggerAxis = MotionEvent.AXIS_LTRIGGER;
        } else if (device.getMotionRange(MotionEvent.AXIS_BRAKE) != null) {
            leftTriggerAxis = MotionEvent.AXIS_BRAKE;
        }
        if (device.getMotionRange(MotionEvent.AXIS_RTRIGGER) != null) {
            rightTriggerAxis = MotionEvent.AXIS_RTRIGGER;
        } else if (device.getMotionRange(MotionEvent.AXIS_GAS) != null) {
            rightTriggerAxis = MotionEvent.AXIS_GAS;
        }

        int rightStickXAxis = -1;
        int rightStickYAxis = -1;
        // Z/RZ take precedence as a pair: if either exists, RX/RY are not consulted, so a device
        // with Z but no RZ gets right stick Y -1 even if it has RY.
        if (device.getMotionRange(MotionEvent.AXIS_Z) != null || device.getMotionRange(MotionEvent.AXIS_RZ) != null) {
            rightStickXAxis = device.getMotionRange(MotionEvent.AXIS_Z) != null ? MotionEvent.AXIS_Z : -1;
            rightStickYAxis = device.getMotionRange(MotionEvent.AXIS_RZ) != null ? MotionEvent.AXIS_RZ : -1;
        } else if (device.getMotionRange(MotionEvent.AXIS_RX) != null || device.getMotionRange(MotionEvent.AXIS_RY) != null) {
            rightStickXAxis = device.getMotionRange(MotionEvent.AXIS_RX) != null ? MotionEvent.AXIS_RX : -1;
            rightStickYAxis = device.getMotionRange(MotionEvent.AXIS_RY) != null ? MotionEvent.AXIS_RY : -1;
        }

        int hatXAxis = device.getMotionRange(MotionEvent.AXIS_HAT_X) != null ? MotionEvent.AXIS_HAT_X : -1;
        int hatYAxis = device.getMotionRange(MotionEvent.AXIS_HAT_Y) != null ? MotionEvent.AXIS_HAT_Y : -1;

        // One dead zone serves both triggers: the left trigger's flat range, else the right one's,
        // else 0.
        float triggerDeadzone = 0.0f;
        if (leftTriggerAxis != -1) {
            triggerDeadzone = device.getMotionRange(leftTriggerAxis).getFlat();
        } else if (rightTriggerAxis != -1) {
            triggerDeadzone = device.getMotionRange(rightTriggerAxis).getFlat();
        }

        VibratorManager vibratorManager = null;
        Vibrator vibrator = null;
        // VibratorManager exists from API 31 (S); a manager with no vibrator ids is dropped so
        // vibrate falls back to the single Vibrator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager = device.getVibratorManager();
            if (manager != null && manager.getVibratorIds().length > 0) {
                vibratorManager = manager;
            }
        }
        // Kept alongside the manager for devices below S or without a usable manager.
        Vibrator deviceVibrator = device.getVibrator();
        if (deviceVibrator != null && deviceVibrator.hasVibrator()) {
            vibrator = deviceVibrator;
        }

        return new GamepadContext(deviceId, device.getProductId(), device.getVendorId(), device.getDescriptor(), device.getName(),
                gamepadType, getControllerState(device), leftTriggerAxis, rightTriggerAxis, rightStickXAxis, rightStickYAxis,
                hatXAxis, hatYAxis, triggerDeadzone, isUsbInputDevice, vibratorManager, vibrator);
    }

    /**
     * Values inside the axis' flat range read as 0.
     */
    public static float getCenteredAxis(MotionEvent event, InputDevice device, int axis) {
        // A negative axis is the -1 sentinel from createGamepadContext; it and a null device read
        // as 0.
        if (axis < 0 || device == null) {
            return 0.0f;
        }
        // The range is looked up for the event's source, since one device can report the same axis
        // from several sources.
        InputDevice.MotionRange range = device.getMotionRange(axis, event.getSource());
        if (range != null) {
            float value = event.getAxisValue(axis);
            // The test is strictly greater: with flat 0.1, a value of 0.1 or 0.05 gives 0 while
            // -0.3 passes unchanged.
            if (Math.abs(value) > range.getFlat()) {
                return value;
            }
        }
        return 0.0f;
    }

    /**
     * The hat as 3 * (y + 1) + (x + 1): 0 up-left, 1 up, 2 up-right, 3 left, 4 centre, 5 right,
     * 6 down-left, 7 down, 8 down-right.
     */
    public static int getHatDirection(GamepadContext context, MotionEvent event) {
        // A missing axis counts as centred, and rounding plus clamping turn any reading into -1, 0
        // or 1. Example: x 1, y -1 gives 3 * 0 + 2 = 2, up-right.
        int hatX = context.hatXAxis != -1 ? Math.round(event.getAxisValue(context.hatXAxis)) : 0;
        int hatY = context.hatYAxis != -1 ? Math.round(event.getAxisValue(context.hatYAxis)) : 0;
        hatX = Math.max(-1, Math.min(1, hatX));
        hatY = Math.max(-1, Math.min(1, hatY));
        return 3 * (hatY + 1) + (hatX + 1);
    }

    /**
     * Converts the 0..8 hat grid to d-pad codes (0 up, 1 right, 2 down, 3 left, 4 up-right, 5
     * down-right, 6 down-left, 7 up-left); centre 4 and out-of-range values give -1.
     */
    public static int hatToDpadDirection(int hat) {
        switch (hat) {
            case 1: return 0;
            case 5: return 1;
            case 7: return 2;
            case 3: return 3;
            case 2: return 4;
            case 8: return 5;
            case 6: return 6;
            case 0: return 7;
            default: return -1;
        }
    }

    /**
     * Each half of the hat value is looked up among the values captured for the four d-pad pages
     * and replaced by that direction's own value. Halves nothing was captured for stay as read.
     */
    public static int remapHatDirection(int hat, Map<GamepadMappingInput, Integer> dpadMappings) {
        // A null or empty map, the centre and values outside 0..8 pass through unchanged.
        if (dpadMappings == null || dpadMappings.isEmpty() || hat < 0 || hat > 8 || hat == 4) {
            return hat;
        }
        int x = 0;
        int y = 0;
        // Splits the hat into its vertical half (middle column of its row) and its horizontal half
        // (middle row of its column). Hat 2 gives parts 1 (up) and 5 (right); hat 3 gives 4 and 3,
        // and the centre half 4 is skipped.
        int[] parts = {3 * (hat / 3) + 1, 3 + hat % 3};
        for (int part : parts) {
            if (part == 4) {
                continue;
            }
            int target = part;
            // The first matching entry ends the search, so with duplicate values the map's
            // iteration order decides. A matching entry for a non-d-pad input also ends it and
            // leaves the half as read.
            for (Map.Entry<GamepadMappingInput, Integer> entry : dpadMappings.entrySet()) {
                if (entry.getValue() != null && entry.getValue() == part) {
                    switch (entry.getKey()) {
                        case D_PAD_UP: target = 1; break;
                        case D_PAD_LEFT: target = 3; break;
                        case D_PAD_RIGHT: target = 5; break;
                        case D_PAD_DOWN: target = 7; break;
                        default: break;
                    }
                    break;
                }
            }
            // The halves' offsets are summed and then clamped, so both halves mapped to up give 1,
            // while up plus down cancel to the centre 4.
            x += target % 3 - 1;
            y += target / 3 - 1;
        }
        x = Math.max(-1, Math.min(1, x));
        y = Math.max(-1, Math.min(1, y));
        return 3 * (y + 1) + (x + 1);
    }

    /**
     * Buttons Android has no key code for arrive as KEYCODE_UNKNOWN; they get a code of their own
     * above every key code, taken from the scan code.
     */
    public static int translateKeyCode(GamepadContext context, int keyCode, int scanCode, boolean pointerCaptureSupported, boolean isSpecialDevice) {
        // Example: scan code 10 with KEYCODE_UNKNOWN becomes getMaxKeyCode() + 10, above every
        // real key code. A zero scan code leaves KEYCODE_UNKNOWN as it is.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN && scanCode > 0) {
            return KeyEvent.getMaxKeyCode() + scanCode;
        }
        return keyCode;
    }

    /**
     * Keys without a scan code that are no gamepad keys come from a virtual keyboard, not from
     * the controller.
     */
    public static boolean shouldIgnoreKey(GamepadContext context, int keyCode, int scanCode) {
        // An untranslated KEYCODE_UNKNOWN is always dropped, while codes above getMaxKeyCode, as
        // translateKeyCode produces, are kept by the last condition.
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return true;
        }
        return scanCode == 0 && !KeyEvent.isGamepadButton(keyCode) && !isDpadKey(keyCode)
                && keyCode <= KeyEvent.getMaxKeyCode();
    }

    /**
     * Only the four single-direction keys count; DPAD_CENTER and the diagonal key codes do not.
     */
    public static boolean isDpadKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
    }

    /**
     * Direction code of a d-pad key together with the d-pad keys held: 0 up, 1 right, 2 down,
     * 3 left, 4 up+right, 5 down+right, 6 down+left, 7 up+left.
     */
    public static int getDpadDirection(int keyCode, Set<Integer> held) {
        // The pressed key supplies its own axis and the held set the other, so a held key on the
        // same axis is ignored. Example: DPAD_RIGHT pressed while UP is held gives up 1, right 1,
        // hat 2, code 4.
        boolean vertical = keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        int up = vertical ? (keyCode == KeyEvent.KEYCODE_DPAD_UP ? 1 : 0) : (held.contains(KeyEvent.KEYCODE_DPAD_UP) ? 1 : 0);
        int down = vertical ? (keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0) : (held.contains(KeyEvent.KEYCODE_DPAD_DOWN) ? 1 : 0);
        int left = !vertical ? (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? 1 : 0) : (held.contains(KeyEvent.KEYCODE_DPAD_LEFT) ? 1 : 0);
        int right = !vertical ? (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0) : (held.contains(KeyEvent.KEYCODE_DPAD_RIGHT) ? 1 : 0);
        return toDirection(up, down, left, right);
    }

    public static boolean isDpadInput(GamepadMappingInput input) {
        return GamepadMappingInput.D_PAD_UP.equals(input) || GamepadMappingInput.D_PAD_DOWN.equals(input)
                || GamepadMappingInput.D_PAD_LEFT.equals(input) || GamepadMappingInput.D_PAD_RIGHT.equals(input);
    }

    /**
     * The same combination as getDpadDirection, over mapped inputs instead of key codes.
     */
    public static int getMappedDpadDirection(GamepadMappingInput input, Set<GamepadMappingInput> held) {
        boolean vertical = GamepadMappingInput.D_PAD_UP.equals(input) || GamepadMappingInput.D_PAD_DOWN.equals(input);
        int up = vertical ? (GamepadMappingInput.D_PAD_UP.equals(input) ? 1 : 0) : (held.contains(GamepadMappingInput.D_PAD_UP) ? 1 : 0);
        int down = vertical ? (GamepadMappingInput.D_PAD_DOWN.equals(input) ? 1 : 0) : (held.contains(GamepadMappingInput.D_PAD_DOWN) ? 1 : 0);
        int left = !vertical ? (GamepadMappingInput.D_PAD_LEFT.equals(input) ? 1 : 0) : (held.contains(GamepadMappingInput.D_PAD_LEFT) ? 1 : 0);
        int right = !vertical ? (GamepadMappingInput.D_PAD_RIGHT.equals(input) ? 1 : 0) : (held.contains(GamepadMappingInput.D_PAD_RIGHT) ? 1 : 0);
        return toDirection(up, down, left, right);
    }

    /**
     * Opposites cancel: with up and down both set y is 0. With nothing set the hat is 4 and the
     * result -1.
     */
    public static int toDirection(int up, int down, int left, int right) {
        int y = down - up;
        int x = right - left;
        return hatToDpadDirection(3 * (y + 1) + (x + 1));
    }

    /**
     * Xbox button mask of an Android key code; the triggers are 65536 (left) and 131072 (right),
     * unknown keys 0.
     */
    public static int keyCodeToButton(int keyCode) {
        // Values 2 to 32768 fit a 16-bit mask such as GamepadState.buttons; the trigger values
        // 65536 and 131072 lie above it, so callers must handle them apart from that mask.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_MODE: return 2;
            case KeyEvent.KEYCODE_BUTTON_START: return 4;
            case KeyEvent.KEYCODE_BUTTON_SELECT: return 8;
            case KeyEvent.KEYCODE_BUTTON_A: return 16;
            case KeyEvent.KEYCODE_BUTTON_B: return 32;
            case KeyEvent.KEYCODE_BUTTON_X: return 64;
            case KeyEvent.KEYCODE_BUTTON_Y: return 128;
            case KeyEvent.KEYCODE_DPAD_UP: return 256;
            case KeyEvent.KEYCODE_DPAD_DOWN: return 512;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 1024;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return 2048;
            case KeyEvent.KEYCODE_BUTTON_L1: return 4096;
            case KeyEvent.KEYCODE_BUTTON_R1: return 8192;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 16384;
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return 32768;
            case KeyEvent.KEYCODE_BUTTON_L2: return 65536;
            case KeyEvent.KEYCODE_BUTTON_R2: return 131072;
            default: return 0;
        }
    }

    /**
     * Uses the same bit values as keyCodeToButton, so a mapped input and its native key produce
     * the same bits; unlisted inputs give 0.
     */
    public static int inputToButton(GamepadMappingInput input) {
        switch (input) {
            case XBOX_BUTTON: return 2;
            case MENU_BUTTON: return 4;
            case VIEW_BUTTON: return 8;
            case A_BUTTON: return 16;
            case B_BUTTON: return 32;
            case X_BUTTON: return 64;
            case Y_BUTTON: return 128;
            case D_PAD_UP: return 256;
            case D_PAD_DOWN: return 512;
            case D_PAD_LEFT: return 1024;
            case D_PAD_RIGHT: return 2048;
            case LB_BUTTON: return 4096;
            case RB_BUTTON: return 8192;
            case XBOX_L3_BUTTON: return 16384;
            case XBOX_R3_BUTTON: return 32768;
            case LT_BUTTON: return 65536;
            case RT_BUTTON: return 131072;
            default: return 0;
        }
    }

    /**
     * A USB gamepad may carry the headset; that decides whether the audio thread runs.
     */
    public static boolean hasAudioDevice(SparseArray<GamepadContext> devices) {
        // Returns at the first USB-attached context; null entries are skipped and an empty array
        // gives false.
        for (int i = 0; i < devices.size(); i++) {
            GamepadContext context = devices.valueAt(i);
            if (context != null && context.isUsbInputDevice) {
                return true;
            }
        }
        return false;
    }

    /**
     * Motor values are 0..255. With two vibrators the first takes the left (strong) motor and
     * the second the right one; a single vibrator takes the stronger of both.
     */
    public static void vibrate(GamepadContext context, short right, short left) {
        // The manager path needs API 31 and a manager, which createGamepadContext stores only when
        // it has at least one vibrator id; otherwise the single Vibrator is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && context.vibratorManager != null) {
            VibratorManager manager = context.vibratorManager;
            // Zero on both motors cancels rather than building an effect, because createOneShot
            // rejects an amplitude of 0.
            if (right == 0 && left == 0) {
                manager.cancel();
                return;
            }
            int[] ids = manager.getVibratorIds();
            CombinedVibration.ParallelCombination combination = CombinedVibration.startParallel();
            // A motor at 0 is left out of the combination for the same reason: left 200, right 0
            // vibrates only ids[0].
            if (ids.length >= 2) {
                if (left > 0) {
                    combination.addVibrator(ids[0], VibrationEffect.createOneShot(RUMBLE_DURATION, left));
                }
                if (right > 0) {
                    combination.addVibrator(ids[1], VibrationEffect.createOneShot(RUMBLE_DURATION, right));
                }
            } else {
                // One vibrator: left 200 and right 80 play amplitude 200.
                combination.addVibrator(ids[0], VibrationEffect.createOneShot(RUMBLE_DURATION, Math.max(right, left)));
            }
            manager.vibrate(combination.combine());
        } else if (context.vibrator != null) {
            Vibrator vibrator = context.vibrator;
            if (right == 0 && left == 0) {
                vibrator.cancel();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(RUMBLE_DURATION, Math.max(right, left)));
            } else {
                // Below API 26 the amplitude cannot be set, so the motor runs at its default
                // strength for the same duration.
                vibrator.vibrate(RUMBLE_DURATION);
            }
        }
    }

    /**
     * Each rumble report replaces the running one, and a report of 0, 0 stops it.
     */
    public static final long RUMBLE_DURATION = 60000L;
}
