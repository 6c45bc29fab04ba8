package com.bellarex.xbxplay.fragment.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.bellarex.xbxplay.preference.PreferenceManager;

/**
 * Base of the settings screens. It holds the context and both preference managers. It registers
 * for changes in onResume() and unregisters in onPause(), so change callbacks arrive only between those calls.
 */
public abstract class CustomPreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public Context context;

    public PreferenceManager appPreferenceManager;

    public com.bellarex.customgamepad.preference.PreferenceManager gamepadPreferenceManager;

    /**
     * Subclasses set this while writing reset values, so their change handlers do not save partial
     * state.
     */
    public boolean resetting = false;


    @Override
    public final void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Only the first context is kept. A later onAttach call does not replace it.
        if (context == null)
        {
            // Den Kontext setzen, wenn er noch unbekannt ist
            context = activity;
        }
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        if (this.context == null)
        {
            // Den Kontext setzen, wenn er noch unbekannt ist
            this.context = context;
        }
    }

    @Override
    public final void onDestroy()
    {
        // With the manager null, subclass change handlers stop saving.
        appPreferenceManager = null;
        super.onDestroy();
    }


    @Override
    public final void onPause()
    {
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Listener abmelden
        if (preferences != null)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onPause();
    }
    @Override
    public final void onResume()
    {
        super.onResume();
        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
        // Listener anmelden
        if (preferences != null)
        {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        // context must already be set by onAttach, or this throws NullPointerException.
        this.appPreferenceManager = PreferenceManager.getInstance(this.context.getApplicationContext());
        this.gamepadPreferenceManager = com.bellarex.customgamepad.preference.PreferenceManager.getInstance(this.context.getApplicationContext());
    }
}
