/*
 * Shows a small dialog-style window for typing an IP address, prefilled from an intent extra, with
 * a Done button wired to a shared click listener. It keeps a dotted-quad pattern and an allow-url
 * flag from the intent in public fields. A manual-mode flag is carried across recreation through
 * the saved-instance bundle.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bellarex.xbxplay.enumeration.IntentMsg;

import java.util.regex.Pattern;

public class EnterIpDialogActivity extends Activity {
	public EditText ipField;
	public Pattern ipPattern;
	public boolean allowUrl;
	public boolean manualModeActive = false;
	public final com.google.android.material.datepicker.ActionClickListener buttonClickListener = new com.google.android.material.datepicker.ActionClickListener(4, this);

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// -2 is WRAP_CONTENT for both width and height, so the window sizes itself to its content.
		this.getWindow().setLayout(-2, -2);
		this.setContentView(2131492895);
		// Touches outside the window do not close it.
		this.setFinishOnTouchOutside(false);
		
		Bundle bundle = getIntent().getExtras();
		ipField = (EditText) this.findViewById(2131296573);
		TextView textIp = (TextView) this.findViewById(2131296498);
		Button buttonDone = (Button) this.findViewById(2131296388);	
		buttonDone.setOnClickListener(this.buttonClickListener);
		this.ipPattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");

		// Without extras the field stays empty, nothing is given focus here, and allowUrl keeps
		// Java's default false, unlike the true used when only the key is absent.
		if (bundle != null) {
            this.ipField.setText(bundle.getString(IntentMsg.CACHED_IP.toString(), ""));
		    textIp.setText(this.getResources().getText(2131886260));			 
		    // Focus goes to the field when it is empty so the user can type, or to Done when a
		    // cached address was prefilled.
		    if (ipField.getText() == null || ipField.getText().toString().isEmpty()) {
		        ipField.requestFocus();
		    }
		    else {
	          buttonDone.requestFocus();
		    }
		    this.allowUrl = bundle.getBoolean(IntentMsg.ALLOW_URL.toString(), true);
		}
	}
	
	@Override
	public final void onSaveInstanceState(Bundle oldInstanceState) {
		super.onSaveInstanceState(oldInstanceState);
		// The flag survives rotation and process recreation under this bundle key, and is read
		// back in onRestoreInstanceState.
		oldInstanceState.putBoolean("isManualModeActive", manualModeActive);
	}
			
	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		manualModeActive = savedInstanceState.getBoolean("isManualModeActive");
	}
}
