/*
 * Analog stick input sources; stick settings reset to TOUCH.
 */
package com.bellarex.customgamepad.enumeration;

public enum InputMode {
    TOUCH,
    ACCELEROMETER
}
