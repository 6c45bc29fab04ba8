/*
 * Shows the two shoulder-button vibration checkboxes, initialised from ShoulderButtonModel in
 * onCreatePreferences. On any shared-preference change, unless a reset is running, both checkboxes
 * are copied back into the model and it is saved. The reset item's clicks go to a
 * CallbackDispatcher tagged 11 with this fragment.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.ShoulderButtonModel;
import com.bellarex.xbxplay.R;
import ixvenix.CallbackDispatcher;

public class ShoulderButtonFragment extends CustomPreferenceFragment {
    public static final int DEFAULT_VALUE = 0;

    public ShoulderButtonModel shoulderButtonModel;

    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.fragment_preference_shoulder);

        vibrateOnDownPreference = (CheckBoxPreference) findPreference("vibrate_on_down_preference");
        vibrateOnUpPreference = (CheckBoxPreference) findPreference("vibrate_on_up_preference");

        Preference resetPreference = findPreference("shoulder_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(11, this));

        // Read from gamepadPreferenceManager, which must already be set when this runs, since the
        // checkboxes are initialised from it right away.
        shoulderButtonModel = gamepadPreferenceManager.shoulderButtonModel;
        vibrateOnDownPreference.setChecked(shoulderButtonModel.getVibrateOnDown());
        vibrateOnUpPreference.setChecked(shoulderButtonModel.getVibrateOnUp());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (appPreferenceManager != null && !resetting) {
            // Both flags are written together and saved once, whichever key changed.
            shoulderButtonModel.setVibrateOnDown(vibrateOnDownPreference.isChecked());
            shoulderButtonModel.setVibrateOnUp(vibrateOnUpPreference.isChecked());
            gamepadPreferenceManager.saveShoulderButtonPreferences();
        }
    }
}
