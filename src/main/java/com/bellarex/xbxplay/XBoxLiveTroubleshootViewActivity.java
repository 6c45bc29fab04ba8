/*
 * Shows a screen with a button that opens a login URL passed in the starting intent, then watches
 * a text field where the user pastes the page's redirect URL. As soon as the pasted text looks
 * like a finished redirect, it hands the text back to the caller as the activity result and
 * closes. The up arrow in the toolbar closes the screen without a result.
 */
package com.bellarex.xbxplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.bellarex.xbxplay.enumeration.IntentMsg;

import app.dispatch.ActivityBase;

import clicklistener.OpenUrlClickListener;

public class XBoxLiveTroubleshootViewActivity extends ActivityBase
{
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_psn_troubleshoot_view);

        Bundle extras = getIntent().getExtras();
        // Without extras there is no URL to open, so the activity closes before wiring any view;
        // no result is set, so the caller sees Android's default canceled result.
        if (extras == null)
        {
            this.finish();
            return;
        }
        // A missing key yields an empty string instead of null, so the click listener is always
        // given a non-null value.
        final String psnLoginUrl = extras.getString(IntentMsg.XBOX_LIVE_LOGIN_URL.toString(), "");

        Toolbar pairingViewToolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(pairingViewToolbar);
        // The support action bar can be null, so the up arrow is enabled only when one exists.
        if (this.getSupportActionBar() != null)
        {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Button openPsnLoginWebsiteButton = findViewById(R.id.openPsnLoginWebsiteButton);
        openPsnLoginWebsiteButton.setOnClickListener(new OpenUrlClickListener(this, psnLoginUrl));

        EditText psnLoginRedirectEditText = findViewById(R.id.psnLoginRedirectEditText);
        psnLoginRedirectEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }

            @Override
            public final void afterTextChanged(Editable s)
            {
                String psnLoginUrl = s == null ? "" : s.toString();
                if (psnLoginUrl.contains("?code=") || psnLoginUrl.contains("error=access_denied"))
                {
                    Intent result = new Intent();
                    result.putExtra(IntentMsg.XBOX_LIVE_LOGIN_REDIRECT_URL.toString(), psnLoginUrl);
                    XBoxLiveTroubleshootViewActivity.this.setResult(Activity.RESULT_OK, result);
                    XBoxLiveTroubleshootViewActivity.this.finish();
                }
            }
        });
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // The up arrow behaves like the back button, so the activity closes with no result
                // set.
                super.onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
