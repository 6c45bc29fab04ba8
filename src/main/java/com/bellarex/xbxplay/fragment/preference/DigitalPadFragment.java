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
    public final void d0(String s, Bundle bundle)
    {
        super.d0(s, bundle);

        this.c0(R.xml.digital_preferences);
        this.vibrateOnDownPreference = (CheckBoxPreference) this.d("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.d("vibrate_on_up_preference");
        this.eightDirectionPreference = (CheckBoxPreference) this.d("eight_axis_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.d("digital_preferences_reset");
        resetPreference.l = new CallbackDispatcher(8, this);

        // The model must be taken before binding, because bindDigitalPadValues reads it.
        this.digitalPadModel = this.gamepadPreferenceManager.digitalPadModel;
        this.bindDigitalPadValues();
    }

    public final void bindDigitalPadValues()
    {
        this.vibrateOnDownPreference.D(this.digitalPadModel.getVibrateOnDown());
        this.vibrateOnUpPreference.D(this.digitalPadModel.getVibrateOnUp());
        this.eightDirectionPreference.D(this.digitalPadModel.getEightDirections());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Skipped once E() has nulled the manager, and during a reset.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // Any key change copies all three checkboxes into the model, whatever the key, then
            // saves once.
            this.digitalPadModel.setVibrateOnDown(this.vibrateOnDownPreference.T);
            this.digitalPadModel.setVibrateOnUp(this.vibrateOnUpPreference.T);
            this.digitalPadModel.setEightDirections(this.eightDirectionPreference.T);
            this.gamepadPreferenceManager.saveDigitalPadPreferences();
        }
    }
}
