/*
 * Declares two constants, MAIN_JOYSTICK and SECOND_JOYSTICK.
 */
package com.bellarex.xbxplay.enumeration;

public enum JoystickType
{
    MAIN_JOYSTICK,
    SECOND_JOYSTICK
}
