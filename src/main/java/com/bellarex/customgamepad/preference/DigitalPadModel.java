package com.bellarex.customgamepad.preference;

public class DigitalPadModel {

    private boolean vibrateOnDown;
    private boolean vibrateOnUp;
    private boolean eightDirections;

    public DigitalPadModel() {
        resetToStandardValues();
    }

    public void resetToStandardValues() {
        vibrateOnDown = true;
        vibrateOnUp = false;
        eightDirections = true;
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

    public boolean getEightDirections() {
        return eightDirections;
    }

    public void setEightDirections(boolean eightDirections) {
        this.eightDirections = eightDirections;
    }
}
