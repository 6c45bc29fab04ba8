/*
 * Reacts to a dialog being dismissed by releasing the fixed screen orientation of the given
 * activity. Variants 0 and 1 stop there, and every other variant also finishes the activity.
 * Android dismisses a cancelled dialog as well, so the orientation call may run twice when both
 * listeners are attached.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener
{
    public final int variant;
    public final PortForwardingActivity activity;
    public DialogDismissListener(PortForwardingActivity activity, int variant)
    {
        this.variant = variant;
        this.activity = activity;

    }

    @Override
    public final void onDismiss(DialogInterface dialog)
    {
        // Bildschirmausrichtung wieder freigeben (-1 = nicht festgelegt)
        switch (this.variant)
        {
            case 0:
                this.activity.setRequestedOrientation(-1);
                break;
            case 1:
                this.activity.setRequestedOrientation(-1);
                break;
            // Reached for every variant except 0 and 1, negatives included.
            default:
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
        }
    }
}
