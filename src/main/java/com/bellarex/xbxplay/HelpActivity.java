/*
 * Shows help pages in a WebView under a toolbar that acts as the support action bar with an up
 * button. The page address is built by Hosts.url and loaded with JavaScript enabled. Pressing up
 * runs back navigation, and the item is still passed to the superclass.
 */
package com.bellarex.xbxplay;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import app.dispatch.ActivityBase;
import app.net.Hosts;

public class HelpActivity extends ActivityBase {

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(2131492899);

        final Toolbar toolBar = this.findViewById(2131296906);

        setSupportActionBar(toolBar);

        // Get the ActionBar here to configure the way it behaves.
        if (this.getSupportActionBar() != null) {
            // Both calls are needed for the home icon to show as up and respond to clicks; the
            // null check covers a layout with no action bar.
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
        }

        final WebView webView = this.findViewById(2131296602);

        // JavaScript is turned on before loadUrl, so scripts on the first page already run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(Hosts.url("https://help.example/app/index.html"));

    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            // Up behaves like back here. The method still returns the superclass result and does
            // not report the item as handled.
            super.onBackPressed();

        }

        return super.onOptionsItemSelected(item);
    }

}
