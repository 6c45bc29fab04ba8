/*
 * Shows the trigger's gamepad settings as three check boxes tied to the trigger model held by the
 * inherited gamepad preference manager. On creation the XML is inflated, the boxes are looked up
 * by key, a reset handler is attached and each box is loaded from the model. After that, each
 * shared-preference change copies all three boxes back into that model and saves it.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.TriggerButtonModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für die Trigger
 */
public class TriggerButtonFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    /**
     * Holds the same object as the manager's triggerButtonModel, not a copy, so the setters below
     * change the manager's model before its save call.
     */
    public TriggerButtonModel triggerButtonModel;
    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;
    public CheckBoxPreference toggleTouchPreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        // Must run before the findPreference calls, which only search the hierarchy this inflates.
        this.addPreferencesFromResource(R.xml.trigger_button_preferences);
        // These keys must exist in the resource loaded above, because the results are used later
        // without null checks.
        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");
        this.toggleTouchPreference = (CheckBoxPreference) this.findPreference("toggle_touch_behaviour_preference");

        // Listener für das Zurücksetzen der Werte
        Preference resetPreference = this.findPreference("trigger_preferences_reset");
        // Id 13 together with this fragment selects the trigger screen's reset action.
        resetPreference.setOnPreferenceClickListener(new CallbackDispatcher(13, this));
        // The model must be read before the checkboxes are set from it.
        this.triggerButtonModel = this.gamepadPreferenceManager.triggerButtonModel;
        this.vibrateOnDownPreference.setChecked(this.triggerButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.triggerButtonModel.getVibrateOnUp());
        this.toggleTouchPreference.setChecked(this.triggerButtonModel.getToggleTouchMode());
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Saves only while the manager is set and no reset is running.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // The key argument is ignored, so a change to any one box writes the current state of
            // all three boxes, then a single save persists them.
            this.triggerButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.triggerButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());
            this.triggerButtonModel.setToggleTouchMode(this.toggleTouchPreference.isChecked());
            this.gamepadPreferenceManager.saveTriggerButtonPreferences();
        }
    }
}
