/*
 * Resets one gamepad settings screen when the user confirms, dispatching on kind to the concrete
 * fragment held in target. Every branch keeps the same order: reset the model to standard values,
 * copy the model back into that screen's preference widgets, then persist through the fragment's
 * gamepadPreferenceManager. The resetting flag on the shared CustomPreferenceFragment base
 * brackets the whole switch, so it is set before any widget changes and cleared only after the
 * save. Kinds 4 to 14 each name one screen; any other kind goes to the default branch.
 */
package dialogs;

import android.content.DialogInterface;

import com.bellarex.xbxplay.fragment.preference.ActionButtonFragment;
import com.bellarex.xbxplay.fragment.preference.AnalogStickFragment;
import com.bellarex.xbxplay.fragment.preference.CustomPreferenceFragment;
import com.bellarex.xbxplay.fragment.preference.DigitalPadFragment;
import com.bellarex.xbxplay.fragment.preference.MenuButtonFragment;
import com.bellarex.xbxplay.fragment.preference.OrientationFragment;
import com.bellarex.xbxplay.fragment.preference.PsButtonFragment;
import com.bellarex.xbxplay.fragment.preference.ShoulderButtonFragment;
import com.bellarex.xbxplay.fragment.preference.TouchFragment;
import com.bellarex.xbxplay.fragment.preference.TriggerButtonFragment;
import com.bellarex.xbxplay.fragment.preference.VibrationSensorFragment;
import com.bellarex.xbxplay.fragment.preference.VolumeButtonFragment;
import com.bellarex.xbxplay.fragment.preference.XboxButtonFragment;

/**
 * The yes button of a settings screen's reset dialog. kind picks the screen, and target must be that
 * fragment. Each case writes the standard values with resetting set, so the change handler does not
 * save half-written widgets, then saves once.
 */
public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    /**
     * Values outside 4..14 all land in the default branch, so a kind that does not match the
     * target's type ends in a ClassCastException there rather than being ignored.
     */
    public final int kind;
    /**
     * Must be both a CustomPreferenceFragment and the concrete fragment type that kind selects,
     * since onClick casts it twice.
     */
    public final Object target;

    public ConfirmClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cast to the common base first so the flag can be set and cleared whichever branch runs.
        CustomPreferenceFragment base = (CustomPreferenceFragment) this.target;
        // Must come before the first setChecked or setValue call of every branch below.
        base.resetting = true;
        switch (this.kind) {
            case 4: {
                ActionButtonFragment fragment = (ActionButtonFragment) this.target;
                // The model is reset before binding so bindActionButtonValues reads the standard
                // values, and the save comes last so it persists what the widgets now show.
                fragment.actionButtonModel.resetToStandardValues();
                fragment.bindActionButtonValues();
                fragment.gamepadPreferenceManager.saveActionButtonPreferences();
                break;
            }
            case 5: {
                ((AnalogStickFragment) this.target).resetToDefaults();
                break;
            }
            case 6: {
                DigitalPadFragment fragment = (DigitalPadFragment) this.target;
                fragment.digitalPadModel.resetToStandardValues();
                fragment.bindDigitalPadValues();
                fragment.gamepadPreferenceManager.saveDigitalPadPreferences();
                break;
            }
            case 7: {
                MenuButtonFragment fragment = (MenuButtonFragment) this.target;
                fragment.menuButtonModel.resetToStandardValues();
                // The switches are read from the freshly reset model; swapping this with the reset
                // would leave them showing the old values.
                fragment.vibrateOnDownPreference.setChecked(fragment.menuButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.menuButtonModel.getVibrateOnUp());
                fragment.gamepadPreferenceManager.saveMenuButtonPreferences();
                break;
            }
            case 8: {
                OrientationFragment fragment = (OrientationFragment) this.target;
                fragment.orientationPreferenceModel.resetToStandardValues();
                // List preferences hold strings, so each enum from the reset model is written in
                // its toString form.
                fragment.streamingOrientationPreference.setValue(fragment.orientationPreferenceModel.getStreamingOrientationType().toString());
                fragment.orientationTypePreference.setValue(fragment.orientationPreferenceModel.getOrientationType().toString());
                fragment.gamepadPreferenceManager.saveOrientationPreferences();
                break;
            }
            case 9: {
                PsButtonFragment fragment = (PsButtonFragment) this.target;
                fragment.homeButtonModel.resetToStandardValues();
                fragment.vibrateOnDownPreference.setChecked(fragment.homeButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.homeButtonModel.getVibrateOnUp());
                fragment.gamepadPreferenceManager.savePsButtonPreferences();
                break;
            }
            case 10: {
                ShoulderButtonFragment fragment = (ShoulderButtonFragment) this.target;
                fragment.shoulderButtonModel.resetToStandardValues();
                fragment.vibrateOnDownPreference.setChecked(fragment.shoulderButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.shoulderButtonModel.getVibrateOnUp());
                fragment.gamepadPreferenceManager.saveShoulderButtonPreferences();
                break;
            }
            case 11: {
                TouchFragment fragment = (TouchFragment) this.target;
                fragment.touchPreferenceModel.resetToStandardValues();
                fragment.toggleTouchPreference.setChecked(fragment.touchPreferenceModel.getToggleTouchMode());
                fragment.gamepadPreferenceManager.saveTouchPreferences();
                break;
            }
            case 12: {
                TriggerButtonFragment fragment = (TriggerButtonFragment) this.target;
                fragment.triggerButtonModel.resetToStandardValues();
                fragment.vibrateOnDownPreference.setChecked(fragment.triggerButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.triggerButtonModel.getVibrateOnUp());
                // Besides the two vibrate switches, this screen also rebinds a touch-toggle switch
                // from the same model.
                fragment.toggleTouchPreference.setChecked(fragment.triggerButtonModel.getToggleTouchMode());
                fragment.gamepadPreferenceManager.saveTriggerButtonPreferences();
                break;
            }
            case 13: {
                VibrationSensorFragment fragment = (VibrationSensorFragment) this.target;
                fragment.vibrationSensorModel.resetToStandardValues();
                // The vibration screen has a single switch to rebind.
                fragment.emulateVibrationSensorPreference.setChecked(fragment.vibrationSensorModel.getEmulateVibrationSensor());
                fragment.gamepadPreferenceManager.saveVibrationSensorPreferences();
                break;
            }
            case 14: {
                VolumeButtonFragment fragment = (VolumeButtonFragment) this.target;
                fragment.volumeButtonModel.resetToStandardValues();
                fragment.vibrateOnDownPreference.setChecked(fragment.volumeButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.volumeButtonModel.getVibrateOnUp());
                fragment.gamepadPreferenceManager.saveVolumeButtonPreferences();
                break;
            }
            default: {
                // Reached for every kind other than 4 to 14, so the target must then be an
                // XboxButtonFragment.
                XboxButtonFragment fragment = (XboxButtonFragment) this.target;
                fragment.homeButtonModel.resetToStandardValues();
                fragment.vibrateOnDownPreference.setChecked(fragment.homeButtonModel.getVibrateOnDown());
                fragment.vibrateOnUpPreference.setChecked(fragment.homeButtonModel.getVibrateOnUp());
                fragment.gamepadPreferenceManager.savePsButtonPreferences();
                break;
            }
        }
        // Cleared only after the save, so edits the user makes afterwards reach the change handler
        // again.
        base.resetting = false;
    }
}
