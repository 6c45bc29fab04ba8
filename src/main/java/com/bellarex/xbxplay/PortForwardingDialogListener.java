/*
 * Dialog button listener that cancels the dialog and asks the host activity to show its error
 * dialog with the two stored flags; kind chooses whether the host is treated as the phone or the
 * TV activity.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

import app.dispatch.ActivityBase;
import com.bellarex.xbxplay.tv.TvPortForwardingActivity;

public final class PortForwardingDialogListener implements android.content.DialogInterface.OnClickListener {

	public final ActivityBase host;
	public final boolean forceRestart;
	public final boolean alternate;
	public final int kind;

	public PortForwardingDialogListener(ActivityBase host, boolean forceRestart,
			boolean alternate, int kind) {
	    this.kind = kind;
		this.host = host;
		this.forceRestart = forceRestart;
		this.alternate = alternate;
	}

	@Override
	public final void onClick(DialogInterface arg0, int arg1) {
		// kind 0 requires host to be a PortForwardingActivity and any other kind a
		// TvPortForwardingActivity; a mismatch throws ClassCastException after the dialog is
		// already cancelled.
		switch (kind) {
		case 0:
			arg0.cancel();
			((PortForwardingActivity) host).showErrorDialog(forceRestart, alternate);
			break;
		default:
			arg0.cancel();
			((TvPortForwardingActivity) host).showFailureDialog(forceRestart, alternate);
			break;
		}
	}
}
