/*
 * Drives the buttons of the profile creation dialog by action. Action 0 switches to the name-entry
 * layout for a brand new profile. Action 1 returns to the choice list and clears any template. Any
 * other action validates the typed name and, if it passes, finishes the activity with that name
 * and the current profileType.
 */
package app.listeners;

import android.view.View;

import com.bellarex.customgamepad.CreateProfileDialogActivity;
import com.bellarex.customgamepad.enumeration.ProfileType;

import androidx.core.content.ContextCompat;
import util.UiUtils;

public final class ProfileDialogClickListener implements View.OnClickListener {

    public final int action;
    public final CreateProfileDialogActivity activity;

    public ProfileDialogClickListener(CreateProfileDialogActivity activity, int action){
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {

        // Action 0 sets the title, marks the profile as NEW and swaps the choice list for the
        // name-entry buttons.
        if(action == 0){
            CreateProfileDialogActivity parent = activity;

            String title = parent.getResources().getString(2131886187);
            parent.choiceTopText.setText(title);
            parent.profileType = ProfileType.NEW;
            parent.choiceLayout.setVisibility(View.GONE);
            parent.buttonLayout.setVisibility(View.VISIBLE);

            return;
        }

        // Action 1 is the way back: it resets the type to NEW and clears templateName, so an
        // earlier template pick is forgotten.
        if(action == 1){

            CreateProfileDialogActivity parent = activity;
            parent.profileType = ProfileType.NEW;
            parent.templateName = "";
            parent.buttonLayout.setVisibility(View.GONE);
            parent.choiceLayout.setVisibility(View.VISIBLE);

            return;
        }

        CreateProfileDialogActivity parent = activity;

        // Check if the name is not empty and length does not exceed 15 characters
        String profileName = parent.profileNameInput.getText().toString();
        // Names must be 1 to 15 characters. For example, "Race" passes, while an empty field or a
        // 16-character name shows the error message below.
        if (!profileName.isEmpty() && profileName.length() <= 15) {
            boolean foundExisting = false;

            // Loop through all profiles
            for (int i = 0; i < parent.profileAdapter.getCount(); i++) {
                // Duplicates are matched case-insensitively, so "race" is rejected when "Race"
                // exists. The loop bound comes from getCount while the values come from items, so
                // the two must agree.
                if (profileName.equalsIgnoreCase(parent.profileAdapter.items.get(i))) {
                    foundExisting = true;
                    break;
                }
            }

            if (foundExisting) {
                UiUtils.showMessage(parent, parent.getString(2131886456), ContextCompat.getColor(parent, 2131099703));
            } else {
                // Finish activity with the created/updated profile
                parent.finishWithResult(profileName, parent.profileType);
            }
        } else {
            UiUtils.showMessage(parent, parent.getString(2131886211), ContextCompat.getColor(parent, 2131099703));
        }

    }

}
