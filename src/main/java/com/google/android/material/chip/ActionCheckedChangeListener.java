/*
 * Turns a compound button's checked state into one of three actions picked by id: a press or
 * release on a gamepad panel, a drag mode sent to each edit bar listener, or a mapping button's on
 * or off state sent to a mapping fragment's listener. target is cast on every change, so an id
 * paired with the wrong target type throws ClassCastException when the box is toggled, not at
 * construction.
 */
package com.google.android.material.chip;

import android.widget.CompoundButton;

/**
 * The app's checked-change listeners merged into one class: id selects the action, target is its
 * receiver. The type of target depends on id.
 */
public final class ActionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int id;
    public final Object target;

    public ActionCheckedChangeListener(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.id) {
            case 1: {
                // The sliding panel's microphone toggle: forwarded as key code 262144.
                com.bellarex.customgamepad.common.component.GamepadButtonPanel panel = (com.bellarex.customgamepad.common.component.GamepadButtonPanel) this.target;
                // Checking sends a button down and unchecking sends the matching up, so the toggle
                // behaves like a held button.
                if (isChecked) {
                    panel.onButtonDown(262144);
                } else {
                    panel.onButtonUp(262144);
                }
                break;
            }
            case 2: {
                // The edit bar's mode toggle: checked snaps to the grid.
                com.bellarex.customgamepad.customization.EditBar editBar = (com.bellarex.customgamepad.customization.EditBar) this.target;
                // Each registered listener gets the same mode, in list order.
                for (com.bellarex.customgamepad.customization.EditBar.EditBarListener listener : editBar.dragListeners) {
                    listener.onModeChanged(isChecked ? com.bellarex.customgamepad.enumeration.DragMode.GRID_MODE : com.bellarex.customgamepad.enumeration.DragMode.FREE_MODE);
                }
                break;
            }
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // The mapping pages' multi-bind check boxes: 7 LT, 8 Menu, 9 R3, 10 RB, 11 RT, 12 View, 13 X, 14 Xbox.
                app.gamepad.mapping.MappingControlInterface listener = ((app.gamepad.mapping.MappingFragmentBase) this.target).listener;
                // With no listener set, the change is dropped without effect.
                if (listener != null) {
                    // The id selects the input by offset: for example, id 11 gives index 11 − 7 =
                    // 4, which is RT_BUTTON. The array order must stay in line with the id list
                    // above.
                    listener.setButtonState(new com.bellarex.customgamepad.common.mapping.GamepadMappingInput[]{
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.LT_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.MENU_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.XBOX_R3_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.RB_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.RT_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.VIEW_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.X_BUTTON,
                            com.bellarex.customgamepad.common.mapping.GamepadMappingInput.XBOX_BUTTON}[this.id - 7], isChecked);
                }
                break;
            }
            // Ids 3 to 6 and any other value do nothing.
            default:
                break;
        }
    }
}
