/*
 * Dialog button handler in MappingActivity's save flow. Code 0 treats data as a list of existing
 * profiles, deletes each by name, then saves model and closes the activity. Any other code treats
 * data as a gamepad descriptor and opens a second dialog listing the profile names stored for it.
 * That dialog's OK button saves model through ProfileActionClickListener code 1.
 */
package com.bellarex.xbxplay;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import app.logging.Logger;
import com.bellarex.xbxplay.preference.MappingModel;

import java.util.List;

public final class MappingDeleteClickListener implements DialogInterface.OnClickListener {

    public final int code;
    public final MappingActivity activity;
    public final Object data;
    public final MappingModel model;

    public MappingDeleteClickListener(MappingActivity activity, Object data, MappingModel model, int code) {
        this.code = code;
        this.activity = activity;
        this.data = data;
        this.model = model;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (code) {
            case 0:
                final List<MappingModel> models = (List<MappingModel>) data;
                dialog.cancel();
                for (final MappingModel mappingModel : models) {
                    final boolean deleted = activity.preferenceManager.deleteGamepadMappingProfile(mappingModel.getMappingProfileName());
                    // A failed deletion is only logged; the loop goes on and the save below still
                    // runs.
                    if (!deleted) {
                        Logger.debug("Could not delete gamepad mapping profile");
                    }
                }
                // The save comes after the loop, so the new profile is written once every profile
                // in the list has been tried for deletion.
                activity.preferenceManager.saveGamepadMappingPreferences(model);
                String text = activity.getResources().getString(R.string.saved_mapping_profile, activity.mappingProfileName);
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            default:
                final String descriptor = (String) data;
                dialog.cancel();
                try {
                    // No dialog is built once the activity is finishing, because it would have no
                    // live window to attach to.
                    if (!activity.isFinishing()) {
                        final List<MappingModel> mappings = activity.preferenceManager.getAllGamepadMappingsForDescriptor(descriptor);
                        final StringBuilder stringBuilder = new StringBuilder();
                        for (MappingModel mapping : mappings) {
                            // Each name ends with a newline, so profiles "A" and "B" become
                            // "A\nB\n" in the message.
                            stringBuilder.append(mapping.getMappingProfileName()).append("\n");
                        }

                        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.gamepad_mapping_multiple_exists_title));
                        final String errStr = activity.getResources().getString(R.string.gamepad_mapping_multiple_exists_message, stringBuilder.toString());
                        builder.setMessage(errStr)
                                .setCancelable(false).setPositiveButton(activity.getString(R.string.main_ok), new ProfileActionClickListener(activity, 1, model));
                        builder.create().show();
                    }
                } catch (Exception e) {
                }
                break;
        }
    }
}
