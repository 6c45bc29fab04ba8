/*
 * Two touch mode flags, toggle and drag, both off by default and reset together by
 * resetToStandardValues.
 */
package com.bellarex.customgamepad.preference;

public class TouchPreferenceModel {

    private boolean toggleTouchMode;
    private boolean dragTouchMode;

    public TouchPreferenceModel() {
        resetToStandardValues();
    }

    /**
     * Gson builds stored instances after this has run, so missing fields stay false.
     */
    public void resetToStandardValues() {
        toggleTouchMode = false;
        dragTouchMode = false;
    }

    public boolean getToggleTouchMode() {
        return toggleTouchMode;
    }

    public void setToggleTouchMode(boolean toggleTouchMode) {
        this.toggleTouchMode = toggleTouchMode;
    }

    public boolean getDragTouchMode() {
        return dragTouchMode;
    }

    public void setDragTouchMode(boolean dragTouchMode) {
        this.dragTouchMode = dragTouchMode;
    }
}
