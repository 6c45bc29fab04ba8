/*
 * Shows a screen with a toolbar whose up arrow goes back, and a list of three text entries whose
 * taps go to an ItemClickHandler.
 */
package com.bellarex.xbxplay;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.ui.list.ItemAdapter;
import app.dispatch.ActivityBase;
import app.listeners.ItemClickHandler;

import java.util.ArrayList;

public class AboutActivity extends ActivityBase {
	public static final int DEFAULT_FLAG = 0;
	public ItemAdapter<String> adapter;
	public Dialog dialog;
	public final ItemClickHandler itemClickHandler = new ItemClickHandler(this, 1);

	@SuppressLint(value = "SourceLockedOrientationActivity")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(2131492892);
        // setSupportActionBar must run before the getSupportActionBar calls below; otherwise they
        // return null and the up arrow is never enabled.
        setSupportActionBar((Toolbar) findViewById(2131296906));
	    if (getSupportActionBar() != null) {
	    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    	getSupportActionBar().setDisplayShowHomeEnabled(true);
	    }
	    ListView l = (ListView) findViewById(2131296743);
	    // The adapter starts empty, and the three add calls below fix the entries at positions 0,
	    // 1 and 2 in call order, so reordering them changes which position a tap reports.
	    this.adapter = new ItemAdapter<>(this, new ArrayList<String>());
	    l.setAdapter(this.adapter);
	    l.setOnItemClickListener(this.itemClickHandler);
	    this.adapter.add(getString(2131886406));
	    this.adapter.add(getString(2131886216));
	    this.adapter.add(getString(2131886445));
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow runs the normal back behavior, and the item is still passed to super, whose
		// return value is used.
		if (item.getItemId() == android.R.id.home) {
			super.onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
