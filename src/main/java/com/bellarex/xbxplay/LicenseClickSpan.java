/*
 * Clickable span that shows the license in a cancelable dialog, reading the text from the raw
 * license resource and falling back to the License string when that read is skipped or fails.
 */
package com.bellarex.xbxplay;

import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.listeners.DialogDismissListener;

import java.io.InputStream;

public final class LicenseClickSpan extends ClickableSpan {
    public static final int index;
    public final MainActivity activity;

    public LicenseClickSpan(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.text.style.ClickableSpan
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        String string = mainActivity.getString(R.string.License);
        String licenseText = string;
        try (InputStream stream = mainActivity.getResources().openRawResource(R.raw.license)) {
            int available = stream.available();
            // The resource is read only when available reports under 10000 bytes; a larger
            // resource or any exception keeps the fallback string.
            if (available < 10000) {
                byte[] bytes = new byte[available];
                int read = stream.read(bytes);
                stream.close();
                // A read result of -1 means end of stream, so the fallback text stays.
                if (read != -1) {
                    // The bytes are decoded with the platform default charset.
                    licenseText = new String(bytes);
                }
            }
        } catch (Exception e) {
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        String title = mainActivity.getString(R.string.License);
        builder.setTitle(title);
        builder.setMessage(licenseText);
        builder.setCancelable(true);
        builder.setPositiveButton(mainActivity.getString(R.string.Ok), new DialogDismissListener(7));
        builder.create().show();
    }

    static {
        index = 0;
    }
}
