/*
 * Callbacks that a mapping page's host implements to move between pages and to receive button
 * check states.
 */
package app.gamepad.mapping;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;

public interface MappingControlInterface {

    void onPrevious();

    void onNext();

    void setButtonState(GamepadMappingInput button, boolean checked);
}
