/*
 * Builds the analog stick settings screen shared by the stick-specific subclasses. It inflates one
 * XML layout, looks up eight checkboxes and four bars, hides categories depending on a device
 * check, and wires up the reset entry. Subclasses choose the model in bindModel and the reset
 * behaviour in resetToDefaults, and bindModel runs before bindValuesToViews copies the model into
 * the views. readViewsIntoModel is the reverse copy that a subclass calls from its change callback
 * before saving, and refreshSeekBars follows a reset. Both copies touch every field, so a new
 * setting needs a lookup plus an entry in each method.
 */
package com.bellarex.xbxplay.fragment.preference;

import net.evdelix.client.ByteUtil;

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
 * The base class leaves onSharedPreferenceChanged unimplemented, so each concrete subclass must
 * supply the save logic.
 */
public abstract class AnalogStickFragment extends CustomPreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final int UNSET = 0;

    // Verweise auf die Einstellungselemente der Joysticks
    public CheckBoxPreference autoReturnPreference;
    public CheckBoxPreference highAccuracyPreference;
    public CheckBoxPreference vibrationPreference;

    /**
     * These axis flags map one to one onto model flags in bindValuesToViews and
     * readViewsIntoModel.
     */
    public CheckBoxPreference processTouchXPreference;
    public CheckBoxPreference processTouchYPreference;
    public CheckBoxPreference processAccelXPreference;
    public CheckBoxPreference processAccelYPreference;
    public CheckBoxPreference slowlyReturnPreference;

    /**
     * The bars hold int values. The threshold getter returns a wider type and is narrowed when it
     * is bound.
     */
    public SeekBarPreference accelSensitivityPreference;
    public SeekBarPreference accelLowPassPreference;
    public SeekBarPreference accelThresholdPreference;

    public SeekBarPreference deadZonePreference;

    // Modell der Analogstick-Einstellungen
    public AnalogStickPreferenceModel analogStickModel;

    /**
     * Must assign analogStickModel. It is called after super.onCreatePreferences has created the
     * managers and before any value is bound.
     */
    public abstract void bindModel();

    /**
     * Restores the subclass's model to its standard values; it is reached through the reset
     * entry's dispatcher.
     */
    public abstract void resetToDefaults();

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        // Must come first, because bindModel reads gamepadPreferenceManager, which this call
        // creates.
        super.onCreatePreferences(bundle, s);

        // Einstellungen aus der XML-Ressource laden
        addPreferencesFromResource(R.xml.analog_preferences);

        // Checkboxes
        this.autoReturnPreference = (CheckBoxPreference) this.findPreference("auto_return_preference");
        this.highAccuracyPreference = (CheckBoxPreference) this.findPreference("high_accuracy");
        this.vibrationPreference = (CheckBoxPreference) this.findPreference("vibration");

        // Weitere Checkboxes
        this.processTouchXPreference = (CheckBoxPreference) this.findPreference("process_touch_x");
        this.processTouchYPreference = (CheckBoxPreference) this.findPreference("process_touch_y");

        // Und wieder weitere
        this.slowlyReturnPreference = (CheckBoxPreference) this.findPreference("slowly_return_to_center");
        this.processAccelXPreference = (CheckBoxPreference) this.findPreference("process_accel_x");
        this.processAccelYPreference = (CheckBoxPreference) this.findPreference("process_accel_y");

        // Balkenelemente
        this.accelSensitivityPreference = (SeekBarPreference) this.findPreference("accel_sensitivity");
        this.accelThresholdPreference = (SeekBarPreference) this.findPreference("accel_threshold");
        this.accelLowPassPreference = (SeekBarPreference) this.findPreference("accel_low_pass");
        this.deadZonePreference = (SeekBarPreference) this.findPreference("analog_stick_dead_zone");

        // Kategorien abhängig vom Gerät anpassen
        PreferenceGroup preferenceScreen = (PreferenceGroup) this.findPreference("preferenceScreen");
        // If the group is missing, no category is removed and all of them stay visible.
        if (preferenceScreen != null)
        {
            // Dann für Beschleunigungssensor
            PreferenceCategory accelerometer_joystick_behaviour = (PreferenceCategory) this.findPreference("accelerometer_joystick_behaviour");

            // The accelerometer category is passed to removePreference in both branches. With touch joysticks,
            // three more categories are passed first.
            if (ByteUtil.supportsTouchJoysticks())
            {
                PreferenceCategory onscreen_joystick_behaviour = (PreferenceCategory) this.findPreference("onscreen_joystick_behaviour");
                // Generelle Einstellungen
                PreferenceCategory general_joystick_behaviour = (PreferenceCategory) this.findPreference("general_joystick_behaviour");
                PreferenceCategory touch_joystick_behaviour = (PreferenceCategory) this.findPreference("touch_joystick_behaviour");

                preferenceScreen.removePreference(onscreen_joystick_behaviour);
                preferenceScreen.removePreference(general_joystick_behaviour);
                preferenceScreen.removePreference(touch_joystick_behaviour);
                preferenceScreen.removePreference(accelerometer_joystick_behaviour);
            }
            else
            {
                preferenceScreen.removePreference(accelerometer_joystick_behaviour);
            }
        }

        // Listener für das Zurücksetzen der Werte
        Preference analogPreferencesReset = this.findPreference("analog_preferences_reset");
        // The code given here is 7; the other settings screens use 6, 8, 9 and 10.
        analogPreferencesReset.setOnPreferenceClickListener(new CallbackDispatcher(7, this));

        // Binden der Preferences an das Modell
        bindModel();
        // Dereferences analogStickModel, so it has to follow bindModel, as it does here.
        bindValuesToViews();
    }

    // Ins Layout übernehmen
    public final void bindValuesToViews()
    {
        // For persistent preferences these setters write to SharedPreferences and can fire
        // onSharedPreferenceChanged; resetToDefaults sets resetting beforehand so those callbacks
        // do not save half-bound values.
        this.autoReturnPreference.setChecked(this.analogStickModel.getAutoReturnToCenter());
        this.highAccuracyPreference.setChecked(this.analogStickModel.getHighAccuracy());
        this.vibrationPreference.setChecked(this.analogStickModel.getVibration());

        this.processTouchXPreference.setChecked(this.analogStickModel.isProcessTouchX());
        this.processTouchYPreference.setChecked(this.analogStickModel.isProcessTouchY());

        this.slowlyReturnPreference.setChecked(this.analogStickModel.getSlowlyReturnToCenter());
        this.processAccelXPreference.setChecked(this.analogStickModel.isProcessAccelX());
        this.processAccelYPreference.setChecked(this.analogStickModel.isProcessAccelY());

        // SeekBarPreference.setValue clamps to the bar's min and max. With a max of 100, for
        // example, a stored 150 shows as 100 and is saved as 100 on the next change.
        this.accelSensitivityPreference.setValue(this.analogStickModel.getAccelSensitivity());
        // The cast narrows the threshold to int, so any fractional part is lost: 2.7 would show as
        // 2.
        this.accelThresholdPreference.setValue((int) this.analogStickModel.getAccelThresholdValue());
        this.accelLowPassPreference.setValue(this.analogStickModel.getAccelLowPassValue());

        this.deadZonePreference.setValue(this.analogStickModel.getAnalogStickDeadZoneFactor());
    }

    /**
     * Used after a reset, once the new values are bound. Each bar gets setEnabled(false) and then setEnabled(true),
     * in that order.
     */
    public final void refreshSeekBars()
    {
        this.accelSensitivityPreference.setEnabled(false);
        this.accelSensitivityPreference.setEnabled(true);
        this.accelThresholdPreference.setEnabled(false);
        this.accelThresholdPreference.setEnabled(true);
        this.accelLowPassPreference.setEnabled(false);
        this.accelLowPassPreference.setEnabled(true);
        this.deadZonePreference.setEnabled(false);
        this.deadZonePreference.setEnabled(true);

    }

    public final void readViewsIntoModel()
    {
        // Input mode is always written as TOUCH and both axis inversions as false, whatever the
        // model held, because no view controls them.
        this.analogStickModel.setInputMode(InputMode.TOUCH);

        this.analogStickModel.setAutoReturnToCenter(this.autoReturnPreference.isChecked());
        this.analogStickModel.setHighAccuracy(this.highAccuracyPreference.isChecked());
        this.analogStickModel.setVibration(this.vibrationPreference.isChecked());

        this.analogStickModel.setXAxisInverted(false);
        this.analogStickModel.setYAxisInverted(false);

        this.analogStickModel.setProcessTouchX(this.processTouchXPreference.isChecked());
        this.analogStickModel.setProcessTouchY(this.processTouchYPreference.isChecked());

        this.analogStickModel.setSlowlyReturnToCenter(this.slowlyReturnPreference.isChecked());
        this.analogStickModel.setProcessAccelX(this.processAccelXPreference.isChecked());
        this.analogStickModel.setProcessAccelY(this.processAccelYPreference.isChecked());

        // getValue returns the bar's int, already clamped to its range, so the model receives only
        // in-range values.
        this.analogStickModel.setAccelSensitivity(this.accelSensitivityPreference.getValue());
        this.analogStickModel.setAccelThresholdValue(this.accelThresholdPreference.getValue());
        this.analogStickModel.setAccelLowPassValue(this.accelLowPassPreference.getValue());

        this.analogStickModel.setAnalogStickDeadZoneFactor(this.deadZonePreference.getValue());
    }
}
