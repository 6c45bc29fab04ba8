/*
 * Activity result kinds; CHOOSE_PROFILE is the only constant.
 */
package com.bellarex.customgamepad.enumeration;

public enum ActivityResult {
    CHOOSE_PROFILE
}
