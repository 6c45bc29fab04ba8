/*
 * Implements CompoundButton.OnCheckedChangeListener with a kind code, but both branches return at
 * once, so any checked change is ignored.
 */
package com.bellarex.xbxplay;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;

    public CheckedChangeListener(final int kind) {

        this.kind = kind;

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

        // Kind 0 and every other kind take the same empty path.
        switch (kind) {

            case 0: {

                return;

            }

            default: {

                return;
            }

        }

    }

}
