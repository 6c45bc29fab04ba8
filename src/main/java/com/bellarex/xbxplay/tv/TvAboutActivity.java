/*
 * About screen for TV that lists three section titles (contributors, disclaimer, license) in a
 * ListView backed by an ItemAdapter. Row taps go to an ItemClickHandler created with this
 * activity. The toolbar home button triggers back navigation.
 */
package com.bellarex.xbxplay.tv;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import android.app.Dialog;

import com.bellarex.xbxplay.R;

import app.dispatch.ActivityBase;
import app.listeners.ItemClickHandler;

import app.ui.list.ItemAdapter;

import java.util.ArrayList;

public class TvAboutActivity extends ActivityBase {
    public static final int NO_FLAGS = 0;

    public final ItemClickHandler itemClickListener = new ItemClickHandler(this, 2);

    public Dialog dialog;

    public ItemAdapter<String> adapter;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about_tv);

        ListView listView = findViewById(R.id.list);

        adapter = new ItemAdapter<>(this, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        // Rows are added in this order, so contributors is position 0, disclaimer 1 and license 2.
        adapter.add(getString(R.string.title_about_contributors_section));
        adapter.add(getString(R.string.title_about_disclaimer_section));
        adapter.add(getString(R.string.title_about_license_section));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
        }

        // Home still falls through to the superclass after onBackPressed, so the superclass's
        // return value is what the menu system receives.
        return super.onOptionsItemSelected(item);
    }
}
