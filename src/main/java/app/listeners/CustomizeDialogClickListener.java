/*
 * Handles button clicks on the customize screen's dialogs, choosing one of three paths by action:
 * 0 cancels the dialog and finishes the activity; 1 deletes the current profile, empties the drag
 * surface, restores every dock item and opens the profile chooser for a result; any other value
 * takes the component being edited off the surface and returns its availability to the dock. All
 * paths read and change state held on the CustomizeActivity, namely its dragSurface, dockPanel,
 * preferences and action state. The dock adapter is notified only after its models have been
 * changed, so the list redraws with the new availability.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.bellarex.customgamepad.CreateProfileDialogActivity;
import com.bellarex.customgamepad.CustomizeActivity;
import com.bellarex.customgamepad.customization.DockPanel;
import com.bellarex.customgamepad.customization.DragSurfaceLayout;
import com.bellarex.customgamepad.enumeration.ActivityResult;
import com.bellarex.customgamepad.enumeration.CustomizeAction;
import com.bellarex.customgamepad.model.GamepadComponentModel;

public final class CustomizeDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Only 0 and 1 are tested; every other value takes the component-removal path at the end of
     * onClick.
     */
    public final int action;
    public final CustomizeActivity activity;

    public CustomizeDialogClickListener(CustomizeActivity activity, int action){
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {

        // Action 0 closes the dialog and then finishes the activity; no profile or layout data is
        // touched on this path.
        if(action == 0){
            CustomizeActivity parent = activity;
            dialog.cancel();
            parent.finish();

            return;
        }

        // Action 1 wipes the profile that is open now and sends the user back to pick or create
        // another.
        if(action == 1){

            CustomizeActivity parent = activity;
            // Delete current profile
            if (parent.remote) {
                // The remote flag decides which store the deletion goes to; profileName names the
                // profile in either store.
                parent.preferences.deleteRemoteProfile(parent.profileName);
            } else {
                parent.preferences.deleteProfile(parent.profileName);
            }

            // Reset and open list panel
            parent.dragSurface.removeAllComponents();
            DockPanel dockPanel = parent.dockPanel;
            // The surface is now empty, so every dock model has its availability reset, and the
            // adapter redraws once after the loop.
            for (GamepadComponentModel component : dockPanel.adapter.items) {
                component.resetAvailability();
            }
            dockPanel.adapter.notifyDataSetChanged();

            DockPanel dockPanel2 = parent.dockPanel;
            // The list is opened only when no animation is running; during an animation, both its
            // visibility and isPanelOpen stay as they were.
            if(!dockPanel2.isAnimating){
                dockPanel2.listContainer.setVisibility(View.VISIBLE);
                dockPanel2.isPanelOpen = true;
            }

            dialog.cancel();
            // The pending flag is cleared before the chooser is launched, so the activity no
            // longer treats the profile dialog as outstanding.
            parent.pendingProfileDialog = false;

            Intent createProfile = new Intent(parent, CreateProfileDialogActivity.class);
            createProfile.putExtra("IS_REMOTE_CUSTOMIZATION_INTENT", parent.remote);
            // The request code is the ordinal of CHOOSE_PROFILE, so the result handler must
            // compare against that ordinal. The extra tells the chooser whether the remote store
            // is in use.
            parent.startActivityForResult(createProfile, ActivityResult.CHOOSE_PROFILE.ordinal());

            return;
        }

        // Any other action removes the component under edit from the layout and gives its slot
        // back to the dock.
        CustomizeActivity parent = activity;

        // Get the currently edited component from the DragSurfaceLayout
        DragSurfaceLayout.EditableComponent currentlyEditedComponent = parent.dragSurface.getCurrentDraggedItem();
        // Get the model of the component from the DockPanel
        DockPanel panel = parent.dockPanel;
        // This path expects a component to be under edit, because its type is read without a
        // check. The dock model is then looked up by that type.
        GamepadComponentModel component = panel.findComponent(currentlyEditedComponent.getComponentType());

        boolean additionalAvailability;
        // When the dock has no model for the type, nothing happens: the view stays on the surface
        // and the action state is not reset.
        if (component != null) {

            // Check for specific types of remotes and perform actions based on conditions
            if (DockPanel.isActionButton(component)) {
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isActionButton(comp_2)) {
                        comp_2.increaseAvailability();
                    }
                }
            }
            else if (DockPanel.isLeftShoulderRemote(component)) {
                component.increaseAvailability();
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isLeftShoulderSingleRemote(comp_2) || DockPanel.isLeftVolumeRemote(comp_2)) {
                        comp_2.resetAvailability();
                    }
                }
            }
            else if (DockPanel.isRightShoulderRemote(component)) {
                component.increaseAvailability();
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isRightShoulderSingleRemote(comp_2) || DockPanel.isRightVolumeRemote(comp_2)) {
                        comp_2.resetAvailability();
                    }
                }
            }
            else if (DockPanel.isLeftShoulderSingleRemote(component)) {
                component.increaseAvailability();
                additionalAvailability = false;
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isLeftVolumeRemote(comp_2)) {
                        additionalAvailability = comp_2.isPlacedOnLayout();
                    }
                }
                if (!additionalAvailability) {
                    for (GamepadComponentModel comp_2 : panel.adapter.items) {
                        if (DockPanel.isLeftShoulderRemote(comp_2)) {
                            comp_2.resetAvailability();
                        }
                    }
                }
            }
            else if (DockPanel.isLeftVolumeRemote(component)) {
                component.increaseAvailability();
                additionalAvailability = false;
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isLeftShoulderSingleRemote(comp_2)) {
                        additionalAvailability = comp_2.isPlacedOnLayout();
                    }
                }
                if (!additionalAvailability) {
                    for (GamepadComponentModel comp_2 : panel.adapter.items) {
                        if (DockPanel.isLeftShoulderRemote(comp_2)) {
                            comp_2.resetAvailability();
                        }
                    }
                }
            }
            else if (DockPanel.isRightShoulderSingleRemote(component)) {
                component.increaseAvailability();
                additionalAvailability = false;
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isRightVolumeRemote(comp_2)) {
                        additionalAvailability = comp_2.isPlacedOnLayout();
                    }
                }
                if (!additionalAvailability) {
                    for (GamepadComponentModel comp_2 : panel.adapter.items) {
                        if (DockPanel.isRightShoulderRemote(comp_2)) {
                            comp_2.resetAvailability();
                        }
                    }
                }
            }
            else if (DockPanel.isRightVolumeRemote(component)) {
                component.increaseAvailability();
                additionalAvailability = false;
                for (GamepadComponentModel comp_2 : panel.adapter.items) {
                    if (DockPanel.isRightShoulderSingleRemote(comp_2)) {
                        additionalAvailability = comp_2.isPlacedOnLayout();
                    }
                }
                if (!additionalAvailability) {
                    for (GamepadComponentModel comp_2 : panel.adapter.items) {
                        if (DockPanel.isRightShoulderRemote(comp_2)) {
                            comp_2.resetAvailability();
                        }
                    }
                }
            } else {
                component.increaseAvailability();
            }

            // Notify the adapter about the data change
            panel.adapter.notifyDataSetChanged();

            // Remove the currently edited component from the DragSurfaceLayout
            DragSurfaceLayout dragSurface = parent.dragSurface;
            // Here the field currentEditedComponent is read directly, not getCurrentDraggedItem.
            // hasChanges is set only when a view is actually removed.
            DragSurfaceLayout.EditableComponent dragTarget = dragSurface.currentEditedComponent;
            if (dragTarget != null) {
                dragSurface.hasChanges = true;
                dragSurface.removeView((View) dragTarget);
            }
            // Going back to IDLE ends the editing state that CustomizeDragListener.onSelected
            // entered.
            parent.setActionState(CustomizeAction.IDLE);
        }

    }

}
