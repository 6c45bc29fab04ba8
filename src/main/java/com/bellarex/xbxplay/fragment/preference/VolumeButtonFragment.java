/*
 * Shows the volume buttons' vibration settings as two check boxes tied to the volume button model
 * of the inherited gamepad preference manager. Creation inflates the XML, finds the boxes,
 * attaches the reset handler and loads the boxes from the model. Each later shared-preference
 * change writes both boxes back and saves.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.VolumeButtonModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für die Lautstärketasten
 */
public class VolumeButtonFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    /**
     * A reference to the manager's own model object, so the setters below update the state that
     * saveVolumeButtonPreferences persists.
     */
    public VolumeButtonModel volumeButtonModel;
    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        // Inflation must come first, or the findPreference lookups below have nothing to search.
        this.addPreferencesFromResource(R.xml.volume_button_preferences);
        // The keys must match the XML above, since neither box is checked for null before use.
        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.findPreference("volume_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(15, this));
        // The model must be read before the checkboxes are set from it.
        this.volumeButtonModel = this.gamepadPreferenceManager.volumeButtonModel;
        this.vibrateOnDownPreference.setChecked(this.volumeButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.volumeButtonModel.getVibrateOnUp());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Saves only while the manager is set and no reset is running.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // Both boxes are written whatever key changed, so the model always mirrors the screen
            // as a whole.
            this.volumeButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.volumeButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());
            this.gamepadPreferenceManager.saveVolumeButtonPreferences();
        }
    }
}
