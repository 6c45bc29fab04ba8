/*
 * Points the inherited analog stick screen at the second stick's model and saves through
 * saveSecondAnalogStickPreferences, both on reset and on each change.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;

public class SecondAnalogStickFragment extends AnalogStickFragment {
    @Override
    public final void bindModel() {
        this.analogStickModel = this.gamepadPreferenceManager.secondAnalogStickModel;
    }

    @Override
    public final void resetToDefaults() {
        // The flag stops onSharedPreferenceChanged from reading half-updated views back into the
        // model while the standard values are bound, and it is cleared only after the save.
        this.resetting = true;
        this.analogStickModel.resetToStandardValues();
        this.bindValuesToViews();
        this.refreshSeekBars();
        this.gamepadPreferenceManager.saveSecondAnalogStickPreferences();
        this.resetting = false;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (this.appPreferenceManager != null && !this.resetting) {
            this.readViewsIntoModel();
            this.gamepadPreferenceManager.saveSecondAnalogStickPreferences();
        }
    }
}
