/*
 * Relays drag-surface callbacks to the customize activity. An overlap change inverts into the edit
 * bar's acceptable status, and a selection switches the action state to EDITING.
 */
package app.listeners;

import com.bellarex.customgamepad.CustomizeActivity;
import com.bellarex.customgamepad.customization.DragSurfaceLayout;
import com.bellarex.customgamepad.enumeration.CustomizeAction;

public final class CustomizeDragListener implements DragSurfaceLayout.DragSurfaceListener {

    public final CustomizeActivity activity;

    public CustomizeDragListener(CustomizeActivity activity){
        this.activity = activity;
    }

    // For overlap/overlap-exit events
    @Override
    public final void onOverlapChanged(boolean isOverlapping) {
        // note: overlap is reversed
        this.activity.editBar.setAcceptableStatus(!isOverlapping);
    }

    // For select event
    @Override
    public final void onSelected() {
        // Selecting an item enters editing; the default branch of CustomizeDialogClickListener
        // later returns the state to IDLE.
        activity.setActionState(CustomizeAction.EDITING);
    }

}
