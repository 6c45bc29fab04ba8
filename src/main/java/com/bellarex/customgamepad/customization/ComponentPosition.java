package com.bellarex.customgamepad.customization;

/**
 * Places of the resize handles on a component.
 */
public enum ComponentPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_RIGHT,
    BOTTOM_LEFT,
    CENTER_LEFT,
    CENTER_RIGHT,
    CENTER_UP,
    CENTER_DOWN
}
