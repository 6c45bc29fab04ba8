/*
 * Clickable text span that opens a cancelable dialog showing the raw terms_of_use resource, titled
 * with the license-section string. It works like PrivacyPolicySpan: the resource is read whole
 * only when available() reports under 10000 bytes. TvMainActivity attaches this span to the start
 * of its consent-link text.
 */
package com.bellarex.xbxplay.tv;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.bellarex.xbxplay.R;

import app.tv.listeners.DialogCancelClickListener;

import java.io.InputStream;

public final class TermsOfUseSpan extends ClickableSpan {
    public static final int NO_FLAGS = 0;

    public final TvMainActivity activity;

    public TermsOfUseSpan(TvMainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View widget) {
        TvMainActivity activity = this.activity;

        // Fallback message: the title string itself is shown if the resource is 10000 bytes or
        // larger, or if any exception is thrown and swallowed below.
        String licenseText = activity.getString(R.string.title_about_license_section);

        InputStream inputStream = null;
        try {
            inputStream = activity.getResources().openRawResource(R.raw.terms_of_use);
            int size = inputStream.available();

            // Only read the resource text if it is small enough
            if (size < 10000) {
                byte[] buffer = new byte[size];
                int readBytes = inputStream.read(buffer);
                inputStream.close();

                if (readBytes != -1) {
                    licenseText = new String(buffer);
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception closeIgnored) {
                }
            }
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(activity.getString(R.string.title_about_license_section));
        dialog.setMessage(licenseText);

        dialog.setCancelable(true);

        // The listener is built with 3 here, where PrivacyPolicySpan passes 2.
        dialog.setPositiveButton(activity.getString(R.string.ok), new DialogCancelClickListener(3));

        dialog.create().show();
    }
}
