/*
 * Dialog-style activity for entering a mapping profile name. onCreate inflates the layout, looks
 * up the shared PreferenceManager through the application context, finds the name field and
 * attaches a prebuilt click listener to the save button. The activity stays open on outside
 * touches, so it closes only through its own handling. The two toast fields start as null.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bellarex.xbxplay.preference.PreferenceManager;

public class EnterMappingProfileNameDialogActivity extends Activity {

    public PreferenceManager preferenceManager;
    public EditText nameEditText;
    public Toast toast = null;
    public Toast secondToast = null;
    /**
     * Created along with the activity, with code 5 and this activity, and attached to the save
     * button in onCreate.
     */
    public final com.google.android.material.datepicker.ActionClickListener saveClickListener = new com.google.android.material.datepicker.ActionClickListener(5, this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131492896);

        // Outside touches do not finish the activity, so a half-typed name is not lost by a stray
        // tap.
        this.setFinishOnTouchOutside(false);

        // The application context is used for the lookup, not this activity.
        EnterMappingProfileNameDialogActivity.this.preferenceManager = PreferenceManager.getInstance(this.getApplicationContext());

        this.nameEditText = this.findViewById(2131296608);

        final Button saveButton = this.findViewById(2131296388);

        saveButton.setOnClickListener(saveClickListener);

        // Focus goes to the name field so typing can start at once.
        this.nameEditText.requestFocus();

    }
    
}
