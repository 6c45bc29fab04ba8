package com.bellarex.xbxplay.fragment.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.b_2;

import com.bellarex.xbxplay.preference.PreferenceManager;

/**
 * Base of the settings screens. It holds the context and both preference managers. It registers
 * for changes in K() and unregisters in J(), so change callbacks arrive only between those calls.
 */
public abstract class CustomPreferenceFragment extends b_2 implements SharedPreferences.OnSharedPreferenceChangeListener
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
    public final void A(Activity activity)
    {
        this.L = true;
        // Only the first context is kept. A later A or B call does not replace it.
        if (context == null)
        {
            // Den Kontext setzen, wenn er noch unbekannt ist
            context = activity;
        }
    }

    @Override
    public final void B(Context context)
    {
        super.B(context);
        if (this.context == null)
        {
            // Den Kontext setzen, wenn er noch unbekannt ist
            this.context = context;
        }
    }

    @Override
    public final void E()
    {
        // With the manager null, subclass change handlers stop saving.
        appPreferenceManager = null;
        this.L = true;
    }


    @Override
    public final void J()
    {
        SharedPreferences preferences = e0.d();
        // Listener abmelden
        if (preferences != null)
        {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        this.L = true;
    }
    @Override
    public final void K()
    {
        this.L = true;
        SharedPreferences preferences = e0.d();
        // Listener anmelden
        if (preferences != null)
        {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void d0(String s, Bundle bundle)
    {
        // context must already be set by A or B, or this throws NullPointerException.
        this.appPreferenceManager = PreferenceManager.getInstance(this.context.getApplicationContext());
        this.gamepadPreferenceManager = com.bellarex.customgamepad.preference.PreferenceManager.getInstance(this.context.getApplicationContext());
    }
}
