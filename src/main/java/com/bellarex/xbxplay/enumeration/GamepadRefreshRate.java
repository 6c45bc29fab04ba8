/*
 * Declares three constants ordered LOW, STANDARD, HIGH, with ordinals 0 to 2.
 */
package com.bellarex.xbxplay.enumeration;

public enum GamepadRefreshRate
{
    LOW,
    STANDARD,
    HIGH
}
