/*
 * Handles a press in a mapping-screen dialog by dispatching on code. Code 2 builds a MappingModel
 * from the activity's captured maps, persists it through preferenceManager, shows a toast and
 * closes the activity. Code 3 opens the name-entry screen for a result.
 */
package dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import com.bellarex.xbxplay.EnterMappingProfileNameDialogActivity;
import com.bellarex.xbxplay.MappingActivity;
import com.bellarex.xbxplay.R;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.preference.MappingModel;

/**
 * Code 2 saves the mapping without a controller descriptor. Code 3 asks for the profile name.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; any code other than 2 or 3 falls through to a no-op.
     */
    public final int code;
    public final Object target;

    public DialogClickListener(int code, Object target) {
        this.code = code;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The cast runs before the switch, so target must be a MappingActivity even for codes that
        // do nothing.
        final MappingActivity activity = (MappingActivity) target;
        switch (code) {
            case 2:
                dialog.cancel();
                final MappingModel mappingModel = new MappingModel("", activity.mappingProfileName, activity.keyCodesByInput, activity.buttonMappings, activity.axisMappings);
                activity.preferenceManager.saveGamepadMappingPreferences(mappingModel);
                Toast.makeText(activity, activity.getResources().getString(R.string.saved_mapping_profile_with_name, activity.mappingProfileName), Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case 3:
                dialog.cancel();
                // The request code is this enum's ordinal, so the activity's result handling must
                // compare against the same ordinal.
                activity.startActivityForResult(new Intent(activity, EnterMappingProfileNameDialogActivity.class), ActivityResult.ENTER_MAPPING_PROFILE_NAME_ACTIVITY.ordinal());
                break;
            default:
                break;
        }
    }
}
