/*
 * Shows the vibration and eight-direction checkboxes for the digital pad and keeps them in sync
 * with the pad model owned by the gamepad preference manager. onCreatePreferences takes the
 * managers from the base class, inflates the XML, finds the boxes, wires the reset entry and binds
 * the model's values. Each later change copies all three boxes back and saves.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.DigitalPadModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für Digitalstick
 */
public class DigitalPadFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    public DigitalPadModel digitalPadModel;
    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;
    public CheckBoxPreference eightDirectionPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        // Must run first, because it creates gamepadPreferenceManager, which is read further down.
        super.onCreatePreferences(bundle, s);

        this.addPreferencesFromResource(R.xml.digital_preferences);
        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");
        this.eightDirectionPreference = (CheckBoxPreference) this.findPreference("eight_axis_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.findPreference("digital_preferences_reset");
        // This screen's dispatcher code is 8.
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(8, this));

        // A reference to the manager's model, so changes made here are what
        // saveDigitalPadPreferences persists.
        this.digitalPadModel = this.gamepadPreferenceManager.digitalPadModel;
        this.bindDigitalPadValues();
    }

    /**
     * Needs digitalPadModel to be assigned, and so runs only after the lookup above.
     */
    public final void bindDigitalPadValues()
    {
        this.vibrateOnDownPreference.setChecked(this.digitalPadModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.digitalPadModel.getVibrateOnUp());
        this.eightDirectionPreference.setChecked(this.digitalPadModel.getEightDirections());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Skipped once onDestroy() has nulled the manager, and during a reset.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // All three flags are copied each time, not only the one behind the changed key.
            this.digitalPadModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.digitalPadModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());
            this.digitalPadModel.setEightDirections(this.eightDirectionPreference.isChecked());
            this.gamepadPreferenceManager.saveDigitalPadPreferences();
        }
    }
}
