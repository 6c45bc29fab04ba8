/*
 * Settings for one analog stick; PreferenceManager keeps two separate instances, one for the main
 * stick and one for the second. Each instance starts from resetToStandardValues, and its fields
 * are then read and written through plain getters and setters. Because Gson stores this class
 * field by field, the field names double as the keys of the saved JSON.
 */
package com.bellarex.customgamepad.preference;

import com.bellarex.customgamepad.enumeration.InputMode;

public class AnalogStickPreferenceModel {

    /**
     * Stored JSON uses these field names, so renaming a field makes its saved value load as the
     * standard one.
     */
    private InputMode inputMode;
    private boolean autoReturnToCenter;
    private boolean highAccuracy;
    private boolean vibration;
    private boolean xAxisInverted;
    private boolean yAxisInverted;
    private boolean processTouchX;
    private boolean processTouchY;
    private boolean slowlyReturnToCenter;
    private boolean processAccelX;
    private boolean processAccelY;
    private int accelSensitivity;
    private float accelThresholdValue;
    private int accelLowPassValue;
    private int analogStickDeadZoneFactor;

    /**
     * Gson builds stored instances through this constructor too, so a field missing from the saved
     * JSON keeps its standard value.
     */
    public AnalogStickPreferenceModel() {
        resetToStandardValues();
    }

    /**
     * Sets every field; a new setting needs a standard value here so that fresh and older stored
     * models both get one.
     */
    public void resetToStandardValues() {
        inputMode = InputMode.TOUCH;
        autoReturnToCenter = true;
        highAccuracy = false;
        vibration = false;
        xAxisInverted = false;
        yAxisInverted = false;
        processTouchX = true;
        processTouchY = true;
        slowlyReturnToCenter = false;
        processAccelX = true;
        processAccelY = true;
        // Standard numbers; the setters store whatever they are given, with no range checks.
        accelSensitivity = 5;
        accelThresholdValue = 1;
        accelLowPassValue = 5;
        analogStickDeadZoneFactor = 0;
    }

    public InputMode getInputMode() {
        return inputMode;
    }

    public void setInputMode(InputMode inputMode) {
        this.inputMode = inputMode;
    }

    public boolean getAutoReturnToCenter() {
        return autoReturnToCenter;
    }

    public void setAutoReturnToCenter(boolean autoReturnToCenter) {
        this.autoReturnToCenter = autoReturnToCenter;
    }

    public boolean getHighAccuracy() {
        return highAccuracy;
    }

    public void setHighAccuracy(boolean highAccuracy) {
        this.highAccuracy = highAccuracy;
    }

    public boolean getVibration() {
        return vibration;
    }

    public void setVibration(boolean vibration) {
        this.vibration = vibration;
    }

    public boolean isXAxisInverted() {
        return xAxisInverted;
    }

    public void setXAxisInverted(boolean xAxisInverted) {
        this.xAxisInverted = xAxisInverted;
    }

    public boolean isYAxisInverted() {
        return yAxisInverted;
    }

    public void setYAxisInverted(boolean yAxisInverted) {
        this.yAxisInverted = yAxisInverted;
    }

    public boolean isProcessTouchX() {
        return processTouchX;
    }

    public void setProcessTouchX(boolean processTouchX) {
        this.processTouchX = processTouchX;
    }

    public boolean isProcessTouchY() {
        return processTouchY;
    }

    public void setProcessTouchY(boolean processTouchY) {
        this.processTouchY = processTouchY;
    }

    public boolean getSlowlyReturnToCenter() {
        return slowlyReturnToCenter;
    }

    public void setSlowlyReturnToCenter(boolean slowlyReturnToCenter) {
        this.slowlyReturnToCenter = slowlyReturnToCenter;
    }

    public boolean isProcessAccelX() {
        return processAccelX;
    }

    public void setProcessAccelX(boolean processAccelX) {
        this.processAccelX = processAccelX;
    }

    public boolean isProcessAccelY() {
        return processAccelY;
    }

    public void setProcessAccelY(boolean processAccelY) {
        this.processAccelY = processAccelY;
    }

    public int getAccelSensitivity() {
        return accelSensitivity;
    }

    public void setAccelSensitivity(int accelSensitivity) {
        this.accelSensitivity = accelSensitivity;
    }

    public float getAccelThresholdValue() {
        return accelThresholdValue;
    }

    /**
     * The int argument is widened into the float field, so this setter only stores whole numbers
     * such as 1.0.
     */
    public void setAccelThresholdValue(int accelThresholdValue) {
        this.accelThresholdValue = accelThresholdValue;
    }

    public int getAccelLowPassValue() {
        return accelLowPassValue;
    }

    public void setAccelLowPassValue(int accelLowPassValue) {
        this.accelLowPassValue = accelLowPassValue;
    }

    /**
     * Standard 0; returned exactly as stored.
     */
    public int getAnalogStickDeadZoneFactor() {
        return analogStickDeadZoneFactor;
    }

    public void setAnalogStickDeadZoneFactor(int analogStickDeadZoneFactor) {
        this.analogStickDeadZoneFactor = analogStickDeadZoneFactor;
    }
}
