/*
 * Landscape choices; OrientationPreferenceModel resets to STANDARD_LANDSCAPE by default.
 */
package com.bellarex.customgamepad.enumeration;

public enum OrientationType {
    STANDARD_LANDSCAPE,
    REVERSE_LANDSCAPE
}
