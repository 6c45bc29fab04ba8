/*
 * Vibration settings shared by every button model; subclasses extend resetToStandardValues with
 * their own fields.
 */
package com.bellarex.customgamepad.preference;

public class ButtonModel {

    private boolean vibrateOnDown;
    private boolean vibrateOnUp;

    public ButtonModel() {
        // This also runs a subclass override before that subclass's field initializers, so those
        // fields must have none.
        resetToStandardValues();
    }

    public void resetToStandardValues() {
        vibrateOnDown = true;
        vibrateOnUp = false;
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
}
