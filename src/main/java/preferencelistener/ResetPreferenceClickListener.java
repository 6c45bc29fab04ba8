/*
 * Handles a click on the reset preference by opening a cancelable confirmation dialog built from
 * the fragment's context. Its positive button hands off to ConfirmClickListener(9, fragment) and
 * its negative button to a DialogDismissListener; the click itself changes no value.
 */
package preferencelistener;

import android.app.AlertDialog;

import androidx.preference.Preference;

import app.listeners.DialogDismissListener;
import dialogs.ConfirmClickListener;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.fragment.preference.PsButtonFragment;

/**
 * The reset entry of the PlayStation button screen: asks first, and the yes button resets through
 * ConfirmClickListener. Nothing is shown while the fragment has no context.
 */
public final class ResetPreferenceClickListener implements Preference.OnPreferenceClickListener {
    public final int kind;
    public final PsButtonFragment fragment;

    public ResetPreferenceClickListener(int kind, PsButtonFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Every getString call below reads the same context, so this one check covers all of them.
        if (fragment.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
            builder.setTitle(fragment.context.getString(R.string.reset_title));
            builder.setMessage(fragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(fragment.context.getString(R.string.reset_confirmation_yes), new ConfirmClickListener(9, fragment)).setNegativeButton(fragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(21));
            builder.create().show();
        }
        // Returning true marks the click as handled, so no further default click handling runs for
        // the preference.
        return true;
    }
}
