/*
 * Binds the analog stick settings screen to the manager's main stick model and persists it.
 * Changes go through readViewsIntoModel and are then saved. A reset restores the standard values
 * and shows them while the change callback is held off.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;

public class MainAnalogStickFragment extends AnalogStickFragment
{
    // Zuweisung zum Modell vorgenommen
    @Override
    public final void bindModel()
    {
        this.analogStickModel = this.gamepadPreferenceManager.mainAnalogStickModel;
    }

    @Override
    public final void resetToDefaults()
    {
        // resetting stays true through binding and saving, so change callbacks fired by the view
        // setters skip readViewsIntoModel.
        this.resetting = true;
        this.analogStickModel.resetToStandardValues();
        bindValuesToViews();
        refreshSeekBars();
        this.gamepadPreferenceManager.saveMainAnalogStickPreferences();
        this.resetting = false;
    }

    // Daten persistieren
    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        if (this.appPreferenceManager != null && !this.resetting)
        {
            this.readViewsIntoModel();
            this.gamepadPreferenceManager.saveMainAnalogStickPreferences();
        }
    }
}
