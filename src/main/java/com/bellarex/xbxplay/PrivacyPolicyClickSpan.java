/*
 * Clickable span that opens the privacy policy URL from resources in a browser through an
 * ACTION_VIEW intent.
 */
package com.bellarex.xbxplay;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Toast;

public final class PrivacyPolicyClickSpan extends ClickableSpan {
    public final MainActivity activity;

    public PrivacyPolicyClickSpan(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        Context context = this.activity;
        String string = context.getString(R.string.URL);
        // The intent is sent only when the URL string contains both expected substrings; otherwise
        // the click does nothing.
        if (string.contains("docs.example") && string.contains("xbxplay_privacy_policy.html")) {
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string)));
            } catch (ActivityNotFoundException e) {
                // With no app to handle the intent a short toast reports it; any other exception
                // is ignored.
                Toast.makeText(context, context.getString(R.string.NoBrowserFound), 0).show();
            } catch (Exception e) {
            }
        }
    }
}
