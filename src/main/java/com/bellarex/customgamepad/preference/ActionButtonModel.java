/*
 * Action button settings: ButtonModel's vibration flags plus touch optimization, on by default.
 */
package com.bellarex.customgamepad.preference;

public class ActionButtonModel extends ButtonModel {

    /**
     * Set by the override that the super constructor calls; an initializer here would then
     * overwrite it.
     */
    private boolean touchOptimization;

    @Override
    public void resetToStandardValues() {
        super.resetToStandardValues();
        touchOptimization = true;
    }

    public boolean getTouchOptimization() {
        return touchOptimization;
    }

    public void setTouchOptimization(boolean touchOptimization) {
        this.touchOptimization = touchOptimization;
    }
}
