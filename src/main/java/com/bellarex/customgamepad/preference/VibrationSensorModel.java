/*
 * A single flag for emulating the vibration sensor; it is off by default and reset by
 * resetToStandardValues.
 */
package com.bellarex.customgamepad.preference;

public class VibrationSensorModel {

    private boolean emulateVibrationSensor;

    public VibrationSensorModel() {
        resetToStandardValues();
    }

    /**
     * Runs from the constructor, so Gson-built instances start from false.
     */
    public void resetToStandardValues() {
        emulateVibrationSensor = false;
    }

    public boolean getEmulateVibrationSensor() {
        return emulateVibrationSensor;
    }

    public void setEmulateVibrationSensor(boolean emulateVibrationSensor) {
        this.emulateVibrationSensor = emulateVibrationSensor;
    }
}
