/*
 * Streaming orientation choices; orientation settings reset to LANDSCAPE.
 */
package com.bellarex.customgamepad.enumeration;

public enum StreamingOrientationType {
    LANDSCAPE,
    PORTRAIT,
    AUTO
}
