/*
 * Dialog button listener for RegisterActivity whose action code picks the step after the dialog
 * closes. The steps are: unlock orientation, open the Xbox login screen for a result, hide the
 * status views, or finish with RESULT_OK, optionally opening port forwarding. Every branch cancels
 * the dialog first.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.bellarex.xbxplay.enumeration.ActivityResult;

public final class RegisterDialogListener implements android.content.DialogInterface.OnClickListener {
	public final RegisterActivity activity;
	public final int action;

	public RegisterDialogListener(RegisterActivity activity, int i) {
		this.action = i;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {

		switch (action) {
			case 0 :
				arg0.cancel();
				// -1 is SCREEN_ORIENTATION_UNSPECIFIED, which releases any orientation lock the
				// activity set.
				activity.setRequestedOrientation(-1);
				break;
			case 1 :
				arg0.cancel();
				// The request code is the enum constant's ordinal, so reordering ActivityResult
				// changes the code that comes back with the result.
				activity.startActivityForResult(new Intent(activity, XBoxLoginViewActivity.class),
					ActivityResult.XBOX_LOGIN_ACTIVITY.ordinal());
				break;
			case 2:
				arg0.cancel();
				activity.hideStatusViews();
				break;
			case 3: {
				arg0.cancel();
				activity.setRequestedOrientation(-1);
				// The result is set before finish so the caller receives RESULT_OK; finish only
				// schedules the close, so the next line still launches port forwarding from this
				// activity.
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				activity.startActivity(new Intent(activity, PortForwardingActivity.class));
				break;
			}
			case 4: {
				arg0.cancel();
				activity.setRequestedOrientation(-1);
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
				break;
			}
			// Codes 5 and above, and negative codes, end the same way as 4.
			default: {
				arg0.cancel();
				activity.setRequestedOrientation(-1);
				activity.setResult(Activity.RESULT_OK);
				activity.setRequestedOrientation(-1);
				activity.finish();
				break;
			}
		}
	}
}
