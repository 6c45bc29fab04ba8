/*
 * Extends the gamepad customization screen to ask for confirmation when the chosen layout profile
 * changes. A change shows a two-button dialog unless the new id equals the saved layout or the
 * pending layout. The nonlocal flag picks which saved layout is compared, remote or regular, and
 * which pair of codes the button listeners get. Preferences are loaded in onCreate, which the
 * profile check reads.
 */
package com.bellarex.xbxplay;

import android.app.AlertDialog;
import android.os.Bundle;

import com.bellarex.customgamepad.CustomizeActivity;
import com.bellarex.xbxplay.preference.PreferenceManager;

import java.util.Objects;

public class EnhancedCustomizeActivity extends CustomizeActivity {
	public static final int DEFAULT_VALUE = 0;
	public String pendingLayout;
	public PreferenceManager preferences;

	@Override
	public final void onProfileChanged(String layoutId, boolean nonlocal) {
		// The listener codes are 2 and 3 for the positive and negative buttons when nonlocal, and
		// 0 and 1 otherwise, each built from DEFAULT_VALUE; every listener also receives layoutId.
		if (nonlocal) {
			// Objects.equals compares null ids without throwing; for example, a null layoutId with
			// a null pendingLayout counts as equal and shows no dialog.
			if (!Objects.equals(layoutId, this.preferences.getRemoteGamepadLayoutValue())
					&& !Objects.equals(this.pendingLayout, layoutId)) {
				try {
				    final AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
				    builder.setTitle(getString(2131886163));
					// The dialog is cancelable, so the back key closes it without running either
					// button listener.
					builder.setMessage(getResources().getString(2131886162)).setCancelable(true)
					.setPositiveButton(getString(2131886607),
						new EnhancedCustomizeClickListener(this, layoutId, EnhancedCustomizeActivity.DEFAULT_VALUE + 2))
					.setNegativeButton(getString(2131886390),
						new EnhancedCustomizeClickListener(this, layoutId, EnhancedCustomizeActivity.DEFAULT_VALUE + 3));
				    final AlertDialog dialog = builder.create();
				    dialog.show();
				} catch (final Exception exc) {

				}
			}
		} else if (!Objects.equals(layoutId, this.preferences.getGamepadLayoutValue())
				&& !Objects.equals(this.pendingLayout, layoutId)) {
			try {
			    final AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			    builder.setTitle(getString(2131886163));
				builder.setMessage(getResources().getString(2131886162)).setCancelable(true)
				.setPositiveButton(getString(2131886607),
					new EnhancedCustomizeClickListener(this, layoutId, EnhancedCustomizeActivity.DEFAULT_VALUE))
				.setNegativeButton(getString(2131886390),
					new EnhancedCustomizeClickListener(this, layoutId, EnhancedCustomizeActivity.DEFAULT_VALUE + 1));
			    final AlertDialog dialog = builder.create();
			    dialog.show();
			} catch (final Exception exc) {
			}
		}
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The preference manager is obtained with the application context, not the activity.
		this.preferences = PreferenceManager.getInstance(getApplicationContext());
	}
}
