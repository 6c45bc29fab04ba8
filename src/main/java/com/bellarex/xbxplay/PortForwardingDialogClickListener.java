/*
 * Handles a button press in a dialog. Every branch first cancels the dialog and then releases the
 * activity's fixed screen orientation. The variant given at construction decides whether the
 * activity is finished afterwards. Cancelling can in turn fire any cancel and dismiss listeners
 * attached to the dialog, so their work may overlap with this one.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;

public final class PortForwardingDialogClickListener implements DialogInterface.OnClickListener
{
    public final int variant;
    public final PortForwardingActivity activity;
    public PortForwardingDialogClickListener(PortForwardingActivity activity, int variant)
    {
        this.variant = variant;
        this.activity = activity;

    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        // Dialog schließen und die Bildschirmausrichtung wieder freigeben (-1 = nicht festgelegt)
        switch (this.variant)
        {
            case 0:
                // cancel() comes before the orientation change in every branch, so listeners it
                // triggers run first.
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                break;
            case 1:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                break;
            case 2:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                break;
            // Variants 3, 5 and 6, and any value not matched, also finish the activity. Variants
            // 0, 1, 2 and 4 keep it open.
            case 3:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
            case 4:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                break;
            case 5:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
            case 6:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
            default:
                dialog.cancel();
                this.activity.setRequestedOrientation(-1);
                this.activity.finish();
                break;
        }
    }
}
