/*
 * Dialog button handler that cancels the dialog it is attached to. The action code picked at
 * construction selects a switch branch, and every branch, including the default for unlisted
 * codes, makes the same single cancel call.
 */
package app.tv.listeners;

import android.content.DialogInterface;

public final class DialogCancelClickListener implements DialogInterface.OnClickListener {
    /**
     * Any int is accepted, since values outside 0 to 5 fall to the default branch.
     */
    public final int action;

    public DialogCancelClickListener(int action) {
        this.action = action;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (this.action) {
            case 0:
                dialog.cancel();
                return;
            case 1:
                dialog.cancel();
                return;
            case 2:
                dialog.cancel();
                return;
            case 3:
                dialog.cancel();
                return;
            case 4:
                dialog.cancel();
                return;
            case 5:
                dialog.cancel();
                return;
            default:
                dialog.cancel();
                return;
        }
    }
}
