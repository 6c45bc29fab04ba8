/*
 * Digital pad settings: ButtonModel's vibration flags plus eight directions, on by default.
 */
package com.bellarex.customgamepad.preference;

public class DigitalPadModel extends ButtonModel {

    /**
     * Set in the override that the super constructor calls; an initializer here would undo it.
     */
    private boolean eightDirections;

    @Override
    public void resetToStandardValues() {
        super.resetToStandardValues();
        eightDirections = true;
    }

    public boolean getEightDirections() {
        return eightDirections;
    }

    public void setEightDirections(boolean eightDirections) {
        this.eightDirections = eightDirections;
    }
}
