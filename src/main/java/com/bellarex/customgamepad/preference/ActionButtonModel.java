package com.bellarex.customgamepad.preference;

public class ActionButtonModel {

    private boolean vibrateOnDown;
    private boolean vibrateOnUp;
    private boolean touchOptimization;

    public ActionButtonModel() {
        resetToStandardValues();
    }

    public void resetToStandardValues() {
        vibrateOnDown = true;
        vibrateOnUp = false;
        touchOptimization = true;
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

    public boolean getTouchOptimization() {
        return touchOptimization;
    }

    public void setTouchOptimization(boolean touchOptimization) {
        this.touchOptimization = touchOptimization;
    }
}
