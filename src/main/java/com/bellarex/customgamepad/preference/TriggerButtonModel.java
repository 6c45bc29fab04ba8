package com.bellarex.customgamepad.preference;

public class TriggerButtonModel {

    private boolean vibrateOnDown;
    private boolean vibrateOnUp;
    private boolean toggleTouchMode;

    public TriggerButtonModel() {
        resetToStandardValues();
    }

    public void resetToStandardValues() {
        vibrateOnDown = true;
        vibrateOnUp = false;
        toggleTouchMode = false;
    }

    public boolean getVibrateOnDown() {
        return vibrateOnDown;
    }

    public void setVibrateOnDown(boolean vibrateOnDown) {
        this.vibrateOnDown = vibrateOnDown;
    }

    public boolean getVibrateOnUp() {
        return vibrateOnUp;
    }

    public void setVibrateOnUp(boolean vibrateOnUp) {
        this.vibrateOnUp = vibrateOnUp;
    }

    public boolean getToggleTouchMode() {
        return toggleTouchMode;
    }

    public void setToggleTouchMode(boolean toggleTouchMode) {
        this.toggleTouchMode = toggleTouchMode;
    }
}
