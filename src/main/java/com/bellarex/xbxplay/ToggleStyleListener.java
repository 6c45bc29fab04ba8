/*
 * Restyles a button whenever a compound button changes state. Checked gives the ic_button
 * background with white text, and unchecked gives ic_button_inverse with black text. Mode 0 reads
 * colors through a MainActivity host and any other mode through a TvMainActivity host; the styling
 * is the same in both.
 */
package com.bellarex.xbxplay;

import android.widget.Button;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

import app.dispatch.ActivityBase;
import com.bellarex.xbxplay.tv.TvMainActivity;

public final class ToggleStyleListener implements CompoundButton.OnCheckedChangeListener {

    public final int mode;
    public final ActivityBase host;
    public final Button button;

    public ToggleStyleListener(ActivityBase host, Button button, int mode) {
        this.mode = mode;
        this.host = host;
        this.button = button;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (mode) {
            case 0:
                // The host is used only as the context for color lookup, but the cast still fails
                // if its type does not match the mode.
                final MainActivity activity = (MainActivity) host;
                if (isChecked) {
                    button.setBackgroundResource(R.drawable.ic_button);
                    button.setTextColor(ContextCompat.getColor(activity, R.color.white));
                } else {
                    button.setBackgroundResource(R.drawable.ic_button_inverse);
                    button.setTextColor(ContextCompat.getColor(activity, R.color.black));
                }
                break;
            default:
                // Same styling as mode 0, with the TV activity as the context.
                final TvMainActivity activityTv = (TvMainActivity) host;
                if (isChecked) {
                    button.setBackgroundResource(R.drawable.ic_button);
                    button.setTextColor(ContextCompat.getColor(activityTv, R.color.white));
                } else {
                    button.setBackgroundResource(R.drawable.ic_button_inverse);
                    button.setTextColor(ContextCompat.getColor(activityTv, R.color.black));
                }
                break;
        }
    }
}
