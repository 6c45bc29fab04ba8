/*
 * Settings screen built from preference headers: a device that ByteUtil.isTablet() reports as a
 * tablet loads pref_headers, and any other device loads pref_headers_phone, after the parent adds
 * its headers. The action bar's up arrow acts as back.
 */
package com.bellarex.xbxplay;

import android.os.Bundle;
import android.view.MenuItem;

import app.preference.PreferenceHeadersActivity;
import net.evdelix.client.ByteUtil;

import java.util.ArrayList;

public class SettingsActivity extends PreferenceHeadersActivity {

	@Override
	public final void isValidFragment2(String fragmentName) {
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A failure during action bar setup is swallowed, so the screen still opens without the up
		// arrow.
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

	@Override
	public final void onBuildHeaders(ArrayList loadTarget) {
		super.onBuildHeaders(loadTarget);
		if (ByteUtil.isTablet()) {
			this.loadHeadersFromResource(R.xml.pref_headers, loadTarget);
		} else {
			this.loadHeadersFromResource(R.xml.pref_headers_phone, loadTarget);
		}
	}
}
