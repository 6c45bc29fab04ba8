package com.bellarex.xbxplay.fragment.preference;

import util.ByteUtil;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.SeekBarPreference;

import com.bellarex.customgamepad.enumeration.InputMode;
import com.bellarex.customgamepad.preference.AnalogStickPreferenceModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Shared screen for one analog stick. Subclasses choose the model in bindModel() and decide how
 * resets are saved.
 */
public abstract class AnalogStickFragment extends CustomPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final int UNSET = 0;

    // Verweise auf die Einstellungselemente der Joysticks
    public CheckBoxPreference autoReturnPreference;
    public CheckBoxPreference highAccuracyPreference;
    public CheckBoxPreference vibrationPreference;

    public CheckBoxPreference processTouchXPreference;
    public CheckBoxPreference processTouchYPreference;
    public CheckBoxPreference processAccelXPreference;
    public CheckBoxPreference processAccelYPreference;
    public CheckBoxPreference slowlyReturnPreference;

    public SeekBarPreference accelSensitivityPreference;
    public SeekBarPreference accelLowPassPreference;
    public SeekBarPreference accelThresholdPreference;

    public SeekBarPreference deadZonePreference;

    // Modell der Analogstick-Einstellungen
    public AnalogStickPreferenceModel analogStickModel;

    /**
     * Must set analogStickModel, which bindValuesToViews reads straight after this call.
     */
    public abstract void bindModel();

    public abstract void resetToDefaults();

    @Override
    public final void d0(String s, Bundle bundle)
    {
        super.d0(s, bundle);

        // Einstellungen aus der XML-Ressource laden
        c0(R.xml.analog_preferences);

        // Checkboxes
        this.autoReturnPreference = (CheckBoxPreference) this.d("auto_return_preference");
        this.highAccuracyPreference = (CheckBoxPreference) this.d("high_accuracy");
        this.vibrationPreference = (CheckBoxPreference) this.d("vibration");

        // Weitere Checkboxes
        this.processTouchXPreference = (CheckBoxPreference) this.d("process_touch_x");
        this.processTouchYPreference = (CheckBoxPreference) this.d("process_touch_y");

        // Und wieder weitere
        this.slowlyReturnPreference = (CheckBoxPreference) this.d("slowly_return_to_center");
        this.processAccelXPreference = (CheckBoxPreference) this.d("process_accel_x");
        this.processAccelYPreference = (CheckBoxPreference) this.d("process_accel_y");

        // Balkenelemente
        this.accelSensitivityPreference = (SeekBarPreference) this.d("accel_sensitivity");
        this.accelThresholdPreference = (SeekBarPreference) this.d("accel_threshold");
        this.accelLowPassPreference = (SeekBarPreference) this.d("accel_low_pass");
        this.deadZonePreference = (SeekBarPreference) this.d("analog_stick_dead_zone");

        // Kategorien abhängig vom Gerät anpassen
        PreferenceGroup preferenceScreen = (PreferenceGroup) this.d("preferenceScreen");
        // If the group is not in the layout, the category handling is skipped.
        if (preferenceScreen != null)
        {
            // Dann für Beschleunigungssensor
            PreferenceCategory accelerometer_joystick_behaviour = (PreferenceCategory) this.d("accelerometer_joystick_behaviour");

            // The accelerometer category is passed to H in both branches. With touch joysticks,
            // three more categories are passed first.
            if (ByteUtil.supportsTouchJoysticks())
            {
                PreferenceCategory onscreen_joystick_behaviour = (PreferenceCategory) this.d("onscreen_joystick_behaviour");
                // Generelle Einstellungen
                PreferenceCategory general_joystick_behaviour = (PreferenceCategory) this.d("general_joystick_behaviour");
                PreferenceCategory touch_joystick_behaviour = (PreferenceCategory) this.d("touch_joystick_behaviour");

                preferenceScreen.H(onscreen_joystick_behaviour);
                preferenceScreen.H(general_joystick_behaviour);
                preferenceScreen.H(touch_joystick_behaviour);
                preferenceScreen.H(accelerometer_joystick_behaviour);
            }
            else
            {
                preferenceScreen.H(accelerometer_joystick_behaviour);
            }
        }

        // Listener für das Zurücksetzen der Werte
        Preference analogPreferencesReset = this.d("analog_preferences_reset");
        analogPreferencesReset.l = new CallbackDispatcher(7, this);

        // Binden der Preferences an das Modell
        bindModel();
        // Runs after bindModel(), because it dereferences analogStickModel.
        bindValuesToViews();
    }

    // Ins Layout übernehmen
    public final void bindValuesToViews()
    {
        this.autoReturnPreference.D(this.analogStickModel.getAutoReturnToCenter());
        this.highAccuracyPreference.D(this.analogStickModel.getHighAccuracy());
        this.vibrationPreference.D(this.analogStickModel.getVibration());

        this.processTouchXPreference.D(this.analogStickModel.isProcessTouchX());
        this.processTouchYPreference.D(this.analogStickModel.isProcessTouchY());

        this.slowlyReturnPreference.D(this.analogStickModel.getSlowlyReturnToCenter());
        this.processAccelXPreference.D(this.analogStickModel.isProcessAccelX());
        this.processAccelYPreference.D(this.analogStickModel.isProcessAccelY());

        this.accelSensitivityPreference.D(this.analogStickModel.getAccelSensitivity(), true);
        // The cast drops any fraction toward zero, e.g. 2.7 becomes 2. readViewsIntoModel later
        // writes the bar's value back, so a fraction does not survive the next change.
        this.accelThresholdPreference.D((int) this.analogStickModel.getAccelThresholdValue(), true);
        this.accelLowPassPreference.D(this.analogStickModel.getAccelLowPassValue(), true);

        this.deadZonePreference.D(this.analogStickModel.getAnalogStickDeadZoneFactor(), true);
    }

    /**
     * Used after a reset, once the new values are bound. Each bar gets x(false) and then x(true),
     * in that order.
     */
    public final void refreshSeekBars()
    {
        this.accelSensitivityPreference.x(false);
        this.accelSensitivityPreference.x(true);
        this.accelThresholdPreference.x(false);
        this.accelThresholdPreference.x(true);
        this.accelLowPassPreference.x(false);
        this.accelLowPassPreference.x(true);
        this.deadZonePreference.x(false);
        this.deadZonePreference.x(true);

    }

    /**
     * Copies every control into the model. It does not save; callers save afterwards.
     */
    public final void readViewsIntoModel()
    {
        // The input mode is set to TOUCH on every change, whatever was stored before.
        this.analogStickModel.setInputMode(InputMode.TOUCH);

        this.analogStickModel.setAutoReturnToCenter(this.autoReturnPreference.T);
        this.analogStickModel.setHighAccuracy(this.highAccuracyPreference.T);
        this.analogStickModel.setVibration(this.vibrationPreference.T);

        // This screen has no control for axis inversion, so both axes are reset to false on every
        // change.
        this.analogStickModel.setXAxisInverted(false);
        this.analogStickModel.setYAxisInverted(false);

        this.analogStickModel.setProcessTouchX(this.processTouchXPreference.T);
        this.analogStickModel.setProcessTouchY(this.processTouchYPreference.T);

        this.analogStickModel.setSlowlyReturnToCenter(this.slowlyReturnPreference.T);
        this.analogStickModel.setProcessAccelX(this.processAccelXPreference.T);
        this.analogStickModel.setProcessAccelY(this.processAccelYPreference.T);

        // The bar values go into the model unchanged, with no scaling or range check here.
        this.analogStickModel.setAccelSensitivity(this.accelSensitivityPreference.T);
        this.analogStickModel.setAccelThresholdValue(this.accelThresholdPreference.T);
        this.analogStickModel.setAccelLowPassValue(this.accelLowPassPreference.T);

        this.analogStickModel.setAnalogStickDeadZoneFactor(this.deadZonePreference.T);
    }
}
