/*
 * Preference screen with one checkbox for vibration sensor emulation. onCreatePreferences loads
 * the XML, links the reset entry to CallbackDispatcher with code 14, and fills the checkbox from
 * the shared VibrationSensorModel. After that, every shared preference change copies the checkbox
 * into the model and saves it.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.VibrationSensorModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Einstellungen für den Vibrationssensor
 */
public class VibrationSensorFragment extends CustomPreferenceFragment
{
    public static final int DEFAULT_VALUE = 0;
    public VibrationSensorModel vibrationSensorModel;
    public CheckBoxPreference emulateVibrationSensorPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        this.addPreferencesFromResource(R.xml.vibration_sensor_preferences);
        this.emulateVibrationSensorPreference = (CheckBoxPreference) this.findPreference("emulate_vibration_sensor_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.findPreference("vibration_sensor_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(14, this));
        this.vibrationSensorModel = this.gamepadPreferenceManager.vibrationSensorModel;
        this.emulateVibrationSensorPreference.setChecked(this.vibrationSensorModel.getEmulateVibrationSensor());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // The key is not checked, so any change saves the whole checkbox state. Nothing is written
        // while appPreferenceManager is null or while resetting is set, so a reset's own
        // preference writes do not overwrite the model.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            this.vibrationSensorModel.setEmulateVibrationSensor(this.emulateVibrationSensorPreference.isChecked());
            this.gamepadPreferenceManager.saveVibrationSensorPreferences();
        }
    }
}
