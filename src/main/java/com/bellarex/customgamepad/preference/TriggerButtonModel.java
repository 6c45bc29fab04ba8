/*
 * Trigger button settings: ButtonModel's vibration flags plus its own toggle touch flag, off by
 * default.
 */
package com.bellarex.customgamepad.preference;

public class TriggerButtonModel extends ButtonModel {

    /**
     * This field is separate from TouchPreferenceModel's field of the same name.
     */
    private boolean toggleTouchMode;

    @Override
    public void resetToStandardValues() {
        super.resetToStandardValues();
        toggleTouchMode = false;
    }

    public boolean getToggleTouchMode() {
        return toggleTouchMode;
    }

    public void setToggleTouchMode(boolean toggleTouchMode) {
        this.toggleTouchMode = toggleTouchMode;
    }
}
