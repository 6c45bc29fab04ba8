/*
 * Reacts to a dialog being cancelled by handing screen orientation back to the system on the
 * activity it was built with. The variant fixed at construction decides whether that activity is
 * also finished. Variants 0 and 1 only release the orientation.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    public final int variant;
    public final PortForwardingActivity activity;
    public DialogCancelListener(PortForwardingActivity activity, int variant)
    {
        this.variant = variant;
        this.activity = activity;

    }
    @Override
    public final void onCancel(DialogInterface dialog)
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
            // Any other value, negative ones included, also ends the activity.
            default:
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
        }
    }
}
