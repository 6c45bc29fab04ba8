/*
 * Profile settings screen built on the preference-headers base: it hides the platform title view
 * when there is one, turns on the action bar's up arrow, and maps that arrow to back.
 */
package com.bellarex.xbxplay;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import app.preference.PreferenceHeadersActivity;

public class ProfileSettingsActivity extends PreferenceHeadersActivity {

	@Override
	public final void isValidFragment2(String fragmentName) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Each setup step has its own try block, so a failure while hiding the title does not skip
		// the action bar setup.
		try {
			View titleView = this.findViewById(android.R.id.title);
			if (titleView != null) {
				titleView.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			//ignore
		}
		try {
			if (this.getSupportActionBar() != null) {
				this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				this.getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
		} catch (Exception e) {
			//ignore
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				this.onBackPressed();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
