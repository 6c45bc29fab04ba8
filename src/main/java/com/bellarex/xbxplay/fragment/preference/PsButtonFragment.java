/*
 * Preference screen for two vibrate settings of the home button. On creation it inflates the
 * preference XML, looks up both checkboxes, and sets them from the HomeButtonModel held by
 * gamepadPreferenceManager. Whenever a shared preference changes, it copies both checkbox states
 * back into that model and asks the manager to save them.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.HomeButtonModel;
import com.bellarex.xbxplay.R;

import preferencelistener.ResetPreferenceClickListener;

public class PsButtonFragment extends CustomPreferenceFragment
{
    public HomeButtonModel homeButtonModel;

    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        // The XML must be inflated before the findPreference lookups below, or they would find
        // nothing.
        addPreferencesFromResource(R.xml.ps_button_preferences);

        this.vibrateOnDownPreference = (CheckBoxPreference) findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) findPreference("vibrate_on_up_preference");

        Preference resetButton = findPreference("ps_preferences_reset");
        resetButton.setOnPreferenceClickListener(new ResetPreferenceClickListener(8, this));

        // This is the same model object the manager holds, so changes made here are visible to the
        // manager when it saves.
        this.homeButtonModel = this.gamepadPreferenceManager.homeButtonModel;

        // The checkboxes start from the model's values rather than from whatever the XML
        // preferences held.
        this.vibrateOnDownPreference.setChecked(this.homeButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.homeButtonModel.getVibrateOnUp());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // No values are copied or saved while resetting is set or the preferences are absent.
        if (this.appPreferenceManager == null || resetting)
        {
            return;
        }

        // Both values are copied regardless of which key changed, so this one handler covers both
        // checkboxes.
        this.homeButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
        this.homeButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());

        this.gamepadPreferenceManager.savePsButtonPreferences();
    }
}
