/*
 * Holds the fixed component-type lists that the layout templates place: four per mode for the
 * remote, PLAYSTATION and XBOX modes, numbered from the fullest to the sparest. Arrays.asList
 * gives fixed-size lists backed by arrays, so callers cannot add or remove entries. set still
 * works, and because the lists are shared statics, a change made that way would be seen by every
 * later reader.
 */
package util;

import static com.bellarex.customgamepad.enumeration.GamepadComponentType.*;

import com.bellarex.customgamepad.enumeration.GamepadComponentType;

import java.util.Arrays;
import java.util.List;

/**
 * The components of each template layout, by mode. A template holds only types that the mode's
 * dock offers, and at most one kind of action buttons.
 */
public final class ComponentLayouts {

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private ComponentLayouts() {
    }

    /**
     * Eight entries. The remote lists use the _REMOTE shoulder types and carry no system buttons
     * such as PS_BUTTON or MENU_BUTTON.
     */
    public static final List<GamepadComponentType> REMOTE_TEMPLATE_1 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, POV, ACTION_BUTTONS_FOUR,
            TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT, SHOULDER_BUTTON_LEFT_REMOTE, SHOULDER_BUTTON_RIGHT_REMOTE);
    public static final List<GamepadComponentType> REMOTE_TEMPLATE_2 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, ACTION_BUTTONS_FOUR, SHOULDER_BUTTON_LEFT_REMOTE, SHOULDER_BUTTON_RIGHT_REMOTE);
    /**
     * Template 3 drops the second stick and the shoulders and switches to ACTION_BUTTONS_TWO;
     * template 4 keeps only the main stick and one action button.
     */
    public static final List<GamepadComponentType> REMOTE_TEMPLATE_3 = Arrays.asList(
            JOYSTICK_MAIN, POV, ACTION_BUTTONS_TWO, TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> REMOTE_TEMPLATE_4 = Arrays.asList(
            JOYSTICK_MAIN, ACTION_BUTTONS_ONE);

    /**
     * Eleven entries, the fullest list of this mode, adding PS_BUTTON, OPTIONS_BUTTON and
     * SHARE_BUTTON to the shared sticks, pad, action buttons, shoulders and triggers.
     */
    public static final List<GamepadComponentType> PLAYSTATION_TEMPLATE_1 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, POV, PS_BUTTON, OPTIONS_BUTTON, SHARE_BUTTON, ACTION_BUTTONS_FOUR,
            SHOULDER_BUTTON_LEFT, SHOULDER_BUTTON_RIGHT, TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> PLAYSTATION_TEMPLATE_2 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, PS_BUTTON, OPTIONS_BUTTON, ACTION_BUTTONS_FOUR,
            SHOULDER_BUTTON_LEFT, SHOULDER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> PLAYSTATION_TEMPLATE_3 = Arrays.asList(
            JOYSTICK_MAIN, POV, OPTIONS_BUTTON, ACTION_BUTTONS_TWO, TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> PLAYSTATION_TEMPLATE_4 = Arrays.asList(
            JOYSTICK_MAIN, PS_BUTTON, ACTION_BUTTONS_ONE);

    /**
     * Has the same sizes as the PLAYSTATION lists (11, 7, 6 and 3), with XBOX_BUTTON, MENU_BUTTON
     * and VIEW_BUTTON in place of that mode's system buttons.
     */
    public static final List<GamepadComponentType> XBOX_TEMPLATE_1 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, POV, XBOX_BUTTON, MENU_BUTTON, VIEW_BUTTON, ACTION_BUTTONS_FOUR,
            SHOULDER_BUTTON_LEFT, SHOULDER_BUTTON_RIGHT, TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> XBOX_TEMPLATE_2 = Arrays.asList(
            JOYSTICK_MAIN, JOYSTICK_SECOND, XBOX_BUTTON, MENU_BUTTON, ACTION_BUTTONS_FOUR,
            SHOULDER_BUTTON_LEFT, SHOULDER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> XBOX_TEMPLATE_3 = Arrays.asList(
            JOYSTICK_MAIN, POV, MENU_BUTTON, ACTION_BUTTONS_TWO, TRIGGER_BUTTON_LEFT, TRIGGER_BUTTON_RIGHT);
    public static final List<GamepadComponentType> XBOX_TEMPLATE_4 = Arrays.asList(
            JOYSTICK_MAIN, XBOX_BUTTON, ACTION_BUTTONS_ONE);
}
