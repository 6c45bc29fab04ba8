/*
 * Only onPreferenceChange looks at kind. The click and dialog handlers run whatever kind the
 * instance has, so an instance's role depends on where it is registered. A preference click builds
 * a dialog whose yes button is a fresh instance of kind 3.
 */
package callbacks;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;

import app.listeners.DialogDismissListener;

import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.Bitrate;
import com.bellarex.xbxplay.fragment.preference.RemoteFragment;

/**
 * Listeners of the streaming settings screen. kind 0: the bitrate list shows the manual bitrate
 * entry only for MANUEL; kind 1: the colour is accepted as picked; kind 2: the reset entry asks
 * first; kind 3: its yes button writes the standard values and saves them once.
 */
public final class PreferenceChangeListener implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DialogInterface.OnClickListener {
    public final RemoteFragment fragment;
    public final int kind;

    public PreferenceChangeListener(RemoteFragment fragment, int kind) {
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (this.kind == 0) {
            // The fragment's screen must hold category_remote as a PreferenceCategory for the cast
            // and the calls below.
            PreferenceCategory category = (PreferenceCategory) fragment.findPreference("category_remote");
            // newValue is compared with the text of MANUEL; any other value, including null,
            // removes the manual entry.
            if (Bitrate.MANUEL.toString().equals(newValue)) {
                category.addPreference(fragment.bitrateManualPreference);
            } else {
                category.removePreference(fragment.bitrateManualPreference);
            }
        }
        // Returns true for every kind, so the new value is always stored.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Without a context no dialog opens, yet the click is still reported as handled.
        if (fragment.context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.context);
            builder.setTitle(fragment.context.getString(R.string.reset_title));
            // Cancelable, so back or an outside touch closes the dialog without resetting.
            builder.setMessage(fragment.context.getString(R.string.reset_message)).setCancelable(true).setPositiveButton(fragment.context.getString(R.string.reset_confirmation_yes), new PreferenceChangeListener(fragment, 3)).setNegativeButton(fragment.context.getString(R.string.dialog_cancel), new DialogDismissListener(13));
            builder.create().show();
        }
        return true;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // resetting is raised before the reset and cleared only after saving, so it stays true if
        // any step throws. which is ignored.
        fragment.resetting = true;
        fragment.remotePreferenceModel.resetToStandardValues();
        // The reload comes after the model reset, so the screen and the save below both use the
        // standard values.
        fragment.loadPreferenceValues();
        fragment.appPreferenceManager.saveRemotePreferences();
        // Runs after the reload, so visibility follows the reset bitrate.
        fragment.updateManualBitrateVisibility();
        fragment.resetting = false;
    }
}
