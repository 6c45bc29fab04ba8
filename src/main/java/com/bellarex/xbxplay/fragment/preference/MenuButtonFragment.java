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
    public final void d0(String s, Bundle bundle)
    {
        super.d0(s, bundle);
        this.c0(R.xml.menu_button_preferences);
        this.vibrateOnDownPreference = (CheckBoxPreference) this.d("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.d("vibrate_on_up_preference");

        // Listener für das Zurücksetzen der Werte
        Preference menuPreferencesReset = this.d("menu_preferences_reset");
        menuPreferencesReset.l = new CallbackDispatcher(9, this);
        // The model must be read before the checkboxes are set from it.
        this.menuButtonModel = this.gamepadPreferenceManager.menuButtonModel;
        this.vibrateOnDownPreference.D(this.menuButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.D(this.menuButtonModel.getVibrateOnUp());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Saves only while the manager is set and no reset is running.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // Both checkboxes are copied on any key change, then saved together.
            this.menuButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.T);
            this.menuButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.T);
            this.gamepadPreferenceManager.saveMenuButtonPreferences();
        }
    }
}
