/*
 * One class plays several listener roles, told apart by kind. Change events on the bitrate list
 * add or remove the fragment's manual bitrate preference in category_remote. A click opens a reset
 * confirmation whose yes button is a fresh instance with kind 3, and that instance's onClick
 * rebuilds all remote values.
 */
package prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.tv.listeners.DialogCancelClickListener;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.tv.fragment.TvRemoteFragment;

/**
 * Listeners of the TV streaming settings screen. kind 0: the bitrate list shows the manual bitrate
 * entry only for MANUEL; kind 1: the colour is accepted as picked; kind 2: the reset entry asks
 * first; kind 3: its yes button writes the standard values and saves them once.
 */
public final class PreferenceListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
    public final TvRemoteFragment fragment;
    public final int kind;

    public PreferenceListener(TvRemoteFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Any kind other than 0 accepts the new value untouched, which is how kind 1 lets the
        // colour through.
        if (this.kind == 0) {
            PreferenceCategory category = fragment.findPreference("category_remote");
            // With the constant's string on the left, a null newValue just compares unequal and
            // takes the remove branch.
            if (Bitrate.MANUEL.toString().equals(newValue)) {
                category.addPreference(fragment.manualBitratePreference);
            } else {
                category.removePreference(fragment.manualBitratePreference);
            }
        }
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // kind is not checked here, so any instance registered as a click listener shows the same
        // dialog.
        if (fragment.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
            builder.setTitle(fragment.context.getString(R.string.reset_title));
            builder.setMessage(fragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(fragment.context.getString(R.string.dialog_yes), new PreferenceListener(fragment, 3)).setNegativeButton(fragment.context.getString(R.string.dialog_cancel), new DialogCancelClickListener(3));
            builder.create().show();
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Order matters: the model is reset first, the preference widgets are loaded from it, the
        // values are saved, and only then is the manual bitrate entry's visibility recomputed from
        // the loaded values. The resetting flag brackets the whole sequence.
        fragment.resetting = true;
        fragment.remoteModel.resetToStandardValues();
        fragment.loadPreferenceValues();
        fragment.appPreferenceManager.saveRemotePreferences();
        fragment.updateBitrateManualVisibility();
        fragment.resetting = false;
    }
}
