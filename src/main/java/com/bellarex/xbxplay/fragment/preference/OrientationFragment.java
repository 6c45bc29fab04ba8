/*
 * Shows two list choices for orientation and maps them to and from enum values in the gamepad
 * orientation model. onCreatePreferences selects each list entry by the model enum's toString
 * text. onSharedPreferenceChanged parses each entry back with valueOf, falling back to a fixed
 * default when the text matches no constant, and then saves both values together. Parsing and
 * display agree only while toString returns the constant's name.
 */
package com.bellarex.xbxplay.fragment.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.bellarex.customgamepad.enumeration.OrientationType;
import com.bellarex.customgamepad.enumeration.StreamingOrientationType;
import com.bellarex.customgamepad.preference.OrientationPreferenceModel;
import com.bellarex.xbxplay.R;

import ixvenix.CallbackDispatcher;

/**
 * Ausrichtungseinstellungen für das Gamepad
 */
public class OrientationFragment extends CustomPreferenceFragment
{
    public static final int UNSET = 0;
    public OrientationPreferenceModel orientationPreferenceModel;
    public ListPreference streamingOrientationPreference;
    public ListPreference orientationTypePreference;

    @Override
    public final void onCreatePreferences(Bundle bundle, String s)
    {
        super.onCreatePreferences(bundle, s);
        this.addPreferencesFromResource(R.xml.orientation_preferences);
        this.streamingOrientationPreference = (ListPreference) this.findPreference("streaming_orientation_type_preference");
        this.orientationTypePreference = (ListPreference) this.findPreference("orientation_type_preference");

        // Listener für das Zurücksetzen der Werte
        Preference orientationPreferencesReset = this.findPreference("orientation_preferences_reset");
        // This screen's dispatcher code is 10.
        orientationPreferencesReset.setOnPreferenceClickListener(new CallbackDispatcher(10, this));

        this.orientationPreferenceModel = this.gamepadPreferenceManager.orientationModel;
        // The list entry is picked by text, so an enum value with no matching entry leaves no item
        // selected.
        this.streamingOrientationPreference.setValue(this.orientationPreferenceModel.getStreamingOrientationType().toString());
        this.orientationTypePreference.setValue(this.orientationPreferenceModel.getOrientationType().toString());
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences preferences, String key)
    {
        if (this.appPreferenceManager != null && !this.resetting)
        {
            OrientationPreferenceModel model = this.orientationPreferenceModel;
            StreamingOrientationType streamingOrientationType;
            try
            {
                // valueOf throws IllegalArgumentException for text matching no constant, for
                // example an empty or misspelled entry value, and the catch below falls back to
                // LANDSCAPE.
                streamingOrientationType = StreamingOrientationType.valueOf(this.streamingOrientationPreference.getValue());
            }
            catch (IllegalArgumentException e)
            {
                streamingOrientationType = StreamingOrientationType.LANDSCAPE;
            }
            model.setStreamingOrientationType(streamingOrientationType);
            model = this.orientationPreferenceModel;
            OrientationType orientationType;
            try
            {
                // Unknown text falls back to STANDARD_LANDSCAPE in the same way.
                orientationType = OrientationType.valueOf(this.orientationTypePreference.getValue());
            }
            catch (IllegalArgumentException e)
            {
                orientationType = OrientationType.STANDARD_LANDSCAPE;
            }
            model.setOrientationType(orientationType);
            // Both fields are set before this single save, so they are persisted together.
            this.gamepadPreferenceManager.saveOrientationPreferences();
        }
    }
}
