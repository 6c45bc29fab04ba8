/*
 * Shows three checkboxes for action-button vibration and touch handling. They are filled from the
 * action button model held by the gamepad preference manager, and every change is written back to
 * it. onCreatePreferences relies on the base class to create the managers, then inflates the XML,
 * looks up the boxes and binds their values. Saving happens in onSharedPreferenceChanged, which
 * only fires while the fragment is resumed.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.preference.ActionButtonModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Gamepadeinstellungen für ActionButton
 */
public class ActionButtonFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;

    public CheckBoxPreference vibrateOnDownPreference;
    public CheckBoxPreference vibrateOnUpPreference;

    public CheckBoxPreference touchOptimizationPreference;

    public ActionButtonModel actionButtonModel;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        // Must run first, because it creates gamepadPreferenceManager, which is read further down.
        super.onCreatePreferences(bundle, s);

        // Einstellungen aus der XML-Ressource laden
        addPreferencesFromResource(R.xml.action_preferences);

        this.vibrateOnDownPreference = (CheckBoxPreference) this.findPreference("vibrate_on_down_preference");
        this.vibrateOnUpPreference = (CheckBoxPreference) this.findPreference("vibrate_on_up_preference");

        this.touchOptimizationPreference = (CheckBoxPreference) this.findPreference("touch_optimization_preference");

        // Listener für das Zurücksetzen der Werte
        Preference actionPreferencesReset = this.findPreference("action_preferences_reset");
        // Each settings screen passes its own code here together with itself; this screen uses 6.
        actionPreferencesReset.setOnPreferenceClickListener(new CallbackDispatcher(6, this));

        // This is the manager's own model object, so the setters below change exactly what
        // saveActionButtonPreferences writes out.
        this.actionButtonModel = this.gamepadPreferenceManager.actionButtonModel;
        bindActionButtonValues();
    }

    public final void bindActionButtonValues()
    {
        // Runs only after actionButtonModel is assigned; calling it earlier would throw
        // NullPointerException.
        this.vibrateOnDownPreference.setChecked(this.actionButtonModel.getVibrateOnDown());
        this.vibrateOnUpPreference.setChecked(this.actionButtonModel.getVibrateOnUp());

        this.touchOptimizationPreference.setChecked(this.actionButtonModel.getTouchOptimization());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        // Saving stops once onDestroy() has nulled the manager, and while a reset is writing values.
        if (this.appPreferenceManager != null && !this.resetting)
        {
            // All three values are copied whichever key changed, so one tick saves the whole
            // model.
            this.actionButtonModel.setVibrateOnDown(this.vibrateOnDownPreference.isChecked());
            this.actionButtonModel.setVibrateOnUp(this.vibrateOnUpPreference.isChecked());

            this.actionButtonModel.setTouchOptimization(this.touchOptimizationPreference.isChecked());
            this.gamepadPreferenceManager.saveActionButtonPreferences();
        }
    }
}
