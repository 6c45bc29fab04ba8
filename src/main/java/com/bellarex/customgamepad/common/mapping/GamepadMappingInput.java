/*
 * Lists the inputs a gamepad mapping can target: face, shoulder, trigger, stick-click and system
 * buttons under two button naming schemes, the four D-pad directions, an up and a right entry for
 * each of two joysticks, and touch-pad swipe and click hot keys. Declaration order fixes each
 * constant's ordinal.
 */
package com.bellarex.customgamepad.common.mapping;

public enum GamepadMappingInput
{
    CIRCLE_BUTTON,
    CROSS_BUTTON,
    SQUARE_BUTTON,
    TRIANGLE_BUTTON,

    OPTIONS_BUTTON,
    SHARE_BUTTON,

    L1_BUTTON,
    R1_BUTTON,

    L2_BUTTON,
    R2_BUTTON,

    L3_BUTTON,
    R3_BUTTON,

    TOUCH_PAD_BUTTON,

    PS_BUTTON,

    B_BUTTON,
    A_BUTTON,
    X_BUTTON,
    Y_BUTTON,

    MENU_BUTTON,
    VIEW_BUTTON,

    LB_BUTTON,
    RB_BUTTON,

    LT_BUTTON,
    RT_BUTTON,

    XBOX_L3_BUTTON,
    XBOX_R3_BUTTON,

    XBOX_BUTTON,

    D_PAD_UP,
    D_PAD_LEFT,
    D_PAD_DOWN,
    D_PAD_RIGHT,

    MAIN_JOYSTICK_UP,
    MAIN_JOYSTICK_RIGHT,

    SECOND_JOYSTICK_UP,
    SECOND_JOYSTICK_RIGHT,

    TOUCH_PAD_HOT_KEY_SWIPE_UP,
    TOUCH_PAD_HOT_KEY_SWIPE_RIGHT,
    TOUCH_PAD_HOT_KEY_SWIPE_DOWN,
    TOUCH_PAD_HOT_KEY_SWIPE_LEFT,

    TOUCH_PAD_HOT_KEY_CLICK_RIGHT,
    TOUCH_PAD_HOT_KEY_CLICK_CENTER,
    TOUCH_PAD_HOT_KEY_CLICK_LEFT
}
