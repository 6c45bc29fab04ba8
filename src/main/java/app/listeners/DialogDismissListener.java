/*
 * Serves as a dialog button listener that takes an integer id and cancels the dialog it was
 * clicked in. Every case from 0 to 28 and the default branch make the same single cancel call, so
 * the id has no effect on behavior today.
 */
package app.listeners;

import android.content.DialogInterface;

/**
 * Instances are passed as positive-button listeners; ItemClickHandler uses ids 4 and 28 for its
 * changelog dialogs.
 */
public final class DialogDismissListener implements DialogInterface.OnClickListener {

    /**
     * This id is stored only to choose a switch case; no other code here reads it.
     */
    public final int dialogId;

    public DialogDismissListener(int dialogId){
        this.dialogId = dialogId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Every branch does the same thing, so a new id needs its own case only if it should act
        // differently. Cancelling rather than dismissing lets any cancel listener on the dialog
        // run as well.
        switch (this.dialogId){
            case 0: {
                dialog.cancel();
                break;
            }
            case 1: {
                dialog.cancel();
                break;
            }
            case 2: {
                dialog.cancel();
                break;
            }
            case 3: {
                dialog.cancel();
                break;
            }
            case 4: {
                dialog.cancel();
                break;
            }
            case 5: {
                dialog.cancel();
                break;
            }
            case 6: {
                dialog.cancel();
                break;
            }
            case 7: {
                dialog.cancel();
                break;
            }
            case 8: {
                dialog.cancel();
                break;
            }
            case 9: {
                dialog.cancel();
                break;
            }
            case 10: {
                dialog.cancel();
                break;
            }
            case 11: {
                dialog.cancel();
                break;
            }
            case 12: {
                dialog.cancel();
                break;
            }
            case 13: {
                dialog.cancel();
                break;
            }
            case 14: {
                dialog.cancel();
                break;
            }
            case 15: {
                dialog.cancel();
                break;
            }
            case 16: {
                dialog.cancel();
                break;
            }
            case 17: {
                dialog.cancel();
                break;
            }
            case 18: {
                dialog.cancel();
                break;
            }
            case 19: {
                dialog.cancel();
                break;
            }
            case 20: {
                dialog.cancel();
                break;
            }
            case 21: {
                dialog.cancel();
                break;
            }
            case 22: {
                dialog.cancel();
                break;
            }
            case 23: {
                dialog.cancel();
                break;
            }
            case 24: {
                dialog.cancel();
                break;
            }
            case 25: {
                dialog.cancel();
                break;
            }
            case 26: {
                dialog.cancel();
                break;
            }
            case 27: {
                dialog.cancel();
                break;
            }
            case 28: {
                dialog.cancel();
                break;
            }
            // Negative ids and ids above 28 land here and also just cancel.
            default: {
                dialog.cancel();
                break;
            }
        }
    }

}
