/*
 * Drag modes; a component view starts in FREE_MODE until setDragMode.
 */
package com.bellarex.customgamepad.enumeration;

public enum DragMode {
    FREE_MODE,
    GRID_MODE
}
