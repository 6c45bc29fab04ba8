/*
 * Two customization states as plain constants: EDITING and IDLE.
 */
package com.bellarex.customgamepad.enumeration;

public enum CustomizeAction {
    EDITING,
    IDLE
}
