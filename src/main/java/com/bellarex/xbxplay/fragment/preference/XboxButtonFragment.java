/*
 * Shows the Xbox button's vibration settings as two check boxes tied to the home button model of
 * the inherited gamepad preference manager. Creation inflates the XML, finds the boxes, attaches
 * the reset handler and loads the boxes from the model. Each later shared-preference change writes
 * both boxes back into the model and saves it.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.HomeButtonModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für die Xbox-Taste
 */
public class XboxButtonFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    /**
     * Shares the manager's model object, so writes here change what the manager's save call
     * stores.
     */
    public HomeButtonModel homeButtonModel;
    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        // Must precede findPreference, which searches only the inflated hierarchy.
        this.addPreferencesFromResource(R.xml.xbox_button_preferences);
        // The same keys as on the volume screen work here because each fragment inflates its own
        // XML.
        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.findPreference("xbox_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(16, this));
        // The model must be read before the checkboxes are set from it.
        this.homeButtonModel = this.gamepadPreferenceManager.homeButtonModel;
        this.vibrateOnDownPreference.setChecked(this.homeButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.homeButtonModel.getVibrateOnUp());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Saves only while the manager is set and no reset is running.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // Both boxes are copied regardless of the changed key, then persisted through
            // savePsButtonPreferences.
            this.homeButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.homeButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());
            this.gamepadPreferenceManager.savePsButtonPreferences();
        }
    }
}
