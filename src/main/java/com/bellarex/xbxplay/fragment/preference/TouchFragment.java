/*
 * Shows the toggle-touch checkbox, initialised from TouchPreferenceModel, and writes it back to
 * the model and saves on any shared-preference change unless a reset is running. The reset item's
 * clicks go to a CallbackDispatcher tagged 12 with this fragment.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.TouchPreferenceModel;
import com.bellarex.xbxplay.R;
import ixvenix.CallbackDispatcher;

public class TouchFragment extends CustomPreferenceFragment {
    public static final int DEFAULT_VALUE = 0;

    public TouchPreferenceModel touchPreferenceModel;
    public CheckBoxPreference toggleTouchPreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);

        addPreferencesFromResource(R.xml.fragment_preference_touch);
        toggleTouchPreference = (CheckBoxPreference) findPreference("toggle_touch_behaviour_preference");

        Preference resetPreference = findPreference("touch_preferences_reset");
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(12, this));

        touchPreferenceModel = gamepadPreferenceManager.touchModel;
        toggleTouchPreference.setChecked(touchPreferenceModel.getToggleTouchMode());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (appPreferenceManager != null && !resetting) {
            // Drag mode has no widget here and is set to false on every save, whatever the toggle
            // checkbox holds.
            touchPreferenceModel.setDragTouchMode(false);
            touchPreferenceModel.setToggleTouchMode(toggleTouchPreference.isChecked());
            gamepadPreferenceManager.saveTouchPreferences();
        }
    }
}
