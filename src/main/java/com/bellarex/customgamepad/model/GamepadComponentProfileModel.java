/*
 * Immutable record of one placed component in a saved profile: every field is final, set only by
 * the constructor and read through getters.
 */
package com.bellarex.customgamepad.model;

import com.bellarex.customgamepad.enumeration.GamepadComponentType;

/**
 * One placed component of a saved profile: its position (left and top margins) and size in
 * pixels, the default size it was created with, and its type.
 */
public class GamepadComponentProfileModel {

    /**
     * Margins and size are the four quantities GamepadComponentView.getBounds combines into a
     * Rect.
     */
    private final int marginLeft;
    private final int marginTop;
    private final int width;
    private final int height;
    /**
     * Kept beside the current size, so scale can be derived: width 300 over initial 200 is 1.5.
     */
    private final int initialWidth;
    private final int initialHeight;
    private final GamepadComponentType gamepadComponentType;

    /**
     * Six int arguments come before the type; swapping any two of them still compiles.
     */
    public GamepadComponentProfileModel(int marginLeft, int marginTop, int width, int height, int initialWidth, int initialHeight, GamepadComponentType gamepadComponentType) {
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.width = width;
        this.height = height;
        this.initialWidth = initialWidth;
        this.initialHeight = initialHeight;
        this.gamepadComponentType = gamepadComponentType;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getInitialWidth() {
        return initialWidth;
    }

    public int getInitialHeight() {
        return initialHeight;
    }

    public GamepadComponentType getGamepadComponentType() {
        return gamepadComponentType;
    }
}
