/*
 * Dialog button handler whose code decides what target and data are and which action runs. Codes 2
 * and 4 remove a stored Xbox Live credential for a user id, from the phone and TV profile
 * fragments. Code 3 and the default delete the gamepad mapping profile selected in a
 * CustomListPreference. Codes 0 and 1 belong to MappingActivity's save flow: code 0 saves the
 * mapping for a gamepad picked from a list, and code 1 saves a prepared model after the overwrite
 * prompt.
 */
package com.bellarex.xbxplay;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bellarex.xbxplay.fragment.preference.ProfileFragment;
import com.bellarex.xbxplay.patch.CustomListPreference;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.tv.fragment.TvProfileFragment;
import gamepad.GamepadContext;

import java.util.HashMap;

public final class ProfileActionClickListener implements DialogInterface.OnClickListener {

    public final int code;
    public final Object target;
    public final Object data;

    public ProfileActionClickListener(Object target, int code, Object data) {
        this.code = code;
        this.target = target;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The default label sits among the cases, but Java takes it only when no case matches, so
        // codes other than 0 to 4 reach the TV mapping delete.
        switch (code) {
            case 4:
                final TvProfileFragment tvProfileFragment = (TvProfileFragment) target;
                final String xboxUserId = (String) data;
                // The account entries and console preference are rebuilt only when removal
                // succeeds; otherwise the screen is left unchanged.
                boolean remove = tvProfileFragment.appPreferenceManager.removeXBoxLiveCredentialForUserId(xboxUserId);
                if (remove) {
                    tvProfileFragment.accountEntries = tvProfileFragment.buildAccountEntries();
                    tvProfileFragment.populateConsoleProfilePreference();
                }
                break;
            // The default branch expects a TvProfileFragment and a CustomListPreference; the
            // preference's current value is the profile name that gets deleted.
            default:
                final TvProfileFragment tvProfileFrag = (TvProfileFragment) target;
                final CustomListPreference tvPreference = (CustomListPreference) data;
                boolean delete = tvProfileFrag.appPreferenceManager.deleteGamepadMappingProfile(tvPreference.getValue());
                if (delete) {
                    // Names are reloaded from storage before repopulating, so the list reflects
                    // storage after the deletion.
                    tvProfileFrag.mappingProfileNames = tvProfileFrag.appPreferenceManager.getMappingProfileNames();
                    tvProfileFrag.populateMappingProfilePreference();
                }
                break;
            // Code 2 is the phone counterpart of code 4 and rebuilds xboxLiveUsers and the console
            // profile preference.
            case 2:
                final ProfileFragment profileFragment = (ProfileFragment) target;
                final String xbxUserId = (String) data;
                boolean removed = profileFragment.appPreferenceManager.removeXBoxLiveCredentialForUserId(xbxUserId);
                if (removed) {
                    profileFragment.xboxLiveUsers = profileFragment.buildUserList();
                    profileFragment.updateConsoleProfilePreference();
                }
                break;
            // Code 3 is the phone counterpart of the default branch.
            case 3:
                final ProfileFragment profileFrag = (ProfileFragment) target;
                final CustomListPreference preference = (CustomListPreference) data;
                boolean deleted = profileFrag.appPreferenceManager.deleteGamepadMappingProfile(preference.getValue());
                if (deleted) {
                    profileFrag.mappingProfileNames = profileFrag.appPreferenceManager.getMappingProfileNames();
                    profileFrag.updateMappingProfilePreference();
                }
                break;
            case 0:
                final MappingActivity mappingActivity = (MappingActivity) target;
                // data is the adapter behind the gamepad list, and which is the index of the
                // tapped row.
                final ArrayAdapter<GamepadContext> arrayAdapter = (ArrayAdapter<GamepadContext>) data;

                // The picker is closed first, whether or not a gamepad is found at that index.
                dialog.cancel();
                final GamepadContext item = arrayAdapter.getItem(which);
                if (item != null) {
                    final String mappingProfileName = mappingActivity.mappingProfileName;
                    final HashMap hashMap = mappingActivity.keyCodesByInput;
                    final HashMap hashMap1 = mappingActivity.buttonMappings;
                    final HashMap hashMap2 = mappingActivity.axisMappings;

                    // The model combines the picked gamepad's descriptor with the activity's
                    // profile name and its three mapping tables.
                    final MappingModel mappingModel = new MappingModel(item.descriptor, mappingProfileName, hashMap, hashMap1, hashMap2);

                    final String descriptor = item.descriptor;
                    // When a profile for this descriptor already exists, confirmOverwriteProfile
                    // takes over instead of saving. Otherwise the model is saved, a toast names
                    // the profile, and the activity finishes.
                    final boolean exits = mappingActivity.preferenceManager.doesGamepadMappingProfileWithDescriptorExits(descriptor);

                    if (exits) {
                        mappingActivity.confirmOverwriteProfile(descriptor, mappingModel);
                    } else {
                        mappingActivity.preferenceManager.saveGamepadMappingPreferences(mappingModel);
                        String text = mappingActivity.getResources().getString(R.string.saved_mapping_profile, mappingActivity.mappingProfileName);
                        Toast.makeText(mappingActivity, text, Toast.LENGTH_SHORT).show();
                        mappingActivity.finish();
                    }
                } else {
                    // A null item only shows a toast, and the activity stays open.
                    Toast.makeText(mappingActivity, mappingActivity.getResources().getString(R.string.could_not_save_mapping_profile), Toast.LENGTH_SHORT).show();
                }
                break;
            case 1:
                // Code 1 comes from the OK button built in MappingDeleteClickListener; it saves
                // model as given and finishes without deleting other profiles.
                final MappingActivity activity = (MappingActivity) target;
                final MappingModel model = (MappingModel) data;
                dialog.cancel();
                activity.preferenceManager.saveGamepadMappingPreferences(model);
                String text = activity.getResources().getString(R.string.saved_mapping_profile, activity.mappingProfileName);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
        }
    }
}
