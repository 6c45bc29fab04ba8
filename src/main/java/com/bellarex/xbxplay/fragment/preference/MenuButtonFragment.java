/*
 * Shows two vibration checkboxes for the menu button, filled from the menu button model held by
 * the gamepad preference manager. onCreatePreferences inflates the XML, finds both boxes, wires
 * the reset entry with dispatcher code 9 and copies the model's values in.
 * onSharedPreferenceChanged copies both boxes back and saves them, but only while the manager is
 * still set and no reset is running.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.MenuButtonModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für MenuButton
 */
public class MenuButtonFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    public MenuButtonModel menuButtonModel;
    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        // Must run first, because it creates gamepadPreferenceManager, which is read below.
        super.onCreatePreferences(bundle, s);
        this.addPreferencesFromResource(R.xml.menu_button_preferences);
        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");

        // Listener für das Zurücksetzen der Werte
        Preference menuPreferencesReset = this.findPreference("menu_preferences_reset");
        // This screen uses the dispatcher code 9.
        menuPreferencesReset.setOnPreferenceClickListener(new CallbackDispatcher(9, this));
        // The model is shared with the manager, so saveMenuButtonPreferences writes the values set
        // on it.
        this.menuButtonModel = this.gamepadPreferenceManager.menuButtonModel;
        this.vibrateOnDownPreference.setChecked(this.menuButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.menuButtonModel.getVibrateOnUp());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // Both flags are rewritten whichever key triggered the callback.
            this.menuButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.menuButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());
            this.gamepadPreferenceManager.saveMenuButtonPreferences();
        }
    }
}
