/*
 * Keeps MappingActivity's capture state in step with the ViewPager page. Before switching in
 * multi-bind mode, it clears a single bound key code left on a touch-pad hot-key input. It then
 * updates the page counter, sets currentInput and currentPageIndex from inputOrder, and recomputes
 * which capture flags apply to the new input.
 */
package com.bellarex.xbxplay;

import static com.bellarex.customgamepad.common.mapping.GamepadMappingInput.*;

import androidx.viewpager.widget.ViewPager;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;

import java.util.List;

public final class MappingPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

    public final MappingActivity activity;

    public MappingPageChangeListener(MappingActivity activity) {
        this.activity = activity;
    }

    // Switches the mapping state to the input shown on the given page
    @Override
    public final void onPageSelected(int position) {
        if (activity.isMultiBindMode) {
            // currentInput still holds the input of the page being left, since it is only replaced
            // further down.
            final GamepadMappingInput input = activity.currentInput;
            if (
                    TOUCH_PAD_HOT_KEY_SWIPE_UP.equals(input) ||
                            TOUCH_PAD_HOT_KEY_SWIPE_RIGHT.equals(input) ||
                            TOUCH_PAD_HOT_KEY_SWIPE_DOWN.equals(input) ||
                            TOUCH_PAD_HOT_KEY_SWIPE_LEFT.equals(input) ||
                            TOUCH_PAD_HOT_KEY_CLICK_RIGHT.equals(input) ||
                            TOUCH_PAD_HOT_KEY_CLICK_CENTER.equals(input) ||
                            TOUCH_PAD_HOT_KEY_CLICK_LEFT.equals(input)) {
                final List<Integer> keyCodes = activity.getKeyCodesFor(activity.currentInput);

                // Only a list with exactly one code is cleared; empty lists and lists with two or
                // more codes stay as they are.
                if (keyCodes != null && keyCodes.size() == 1) {
                    keyCodes.clear();
                }
            }
        }
        // The counter is one-based, so position 0 shows 1.
        final String str = Integer.toString(position + 1);
        final String progress = activity.getResources().getString(R.string.mapping_page_counter, str);
        activity.pageCounterText.setText(progress);
        // position must be a valid index into inputOrder, whose entries are cast to
        // GamepadMappingInput.
        activity.currentInput = (GamepadMappingInput) activity.inputOrder.get(position);
        activity.currentPageIndex = position;

        // Gamepad capture covers the four D-pad directions plus the up and right inputs of both
        // joysticks.
        activity.isGamepadCapturing = D_PAD_LEFT.equals(activity.currentInput) ||
                D_PAD_DOWN.equals(activity.currentInput) ||
                D_PAD_RIGHT.equals(activity.currentInput) ||
                D_PAD_UP.equals(activity.currentInput) ||
                MAIN_JOYSTICK_UP.equals(activity.currentInput) ||
                MAIN_JOYSTICK_RIGHT.equals(activity.currentInput) ||
                SECOND_JOYSTICK_UP.equals(activity.currentInput) ||
                SECOND_JOYSTICK_RIGHT.equals(activity.currentInput);

        // Button capture is the D-pad subset of the gamepad capture set.
        activity.isButtonCapturing = D_PAD_LEFT.equals(activity.currentInput) ||
                D_PAD_DOWN.equals(activity.currentInput) ||
                D_PAD_RIGHT.equals(activity.currentInput) ||
                D_PAD_UP.equals(activity.currentInput);

        // Joystick capture is the joystick subset. For MAIN_JOYSTICK_UP, gamepad and joystick
        // capture are true, button capture is false and mapping is disabled.
        activity.isJoystickCapturing = MAIN_JOYSTICK_UP.equals(activity.currentInput) ||
                MAIN_JOYSTICK_RIGHT.equals(activity.currentInput) ||
                SECOND_JOYSTICK_UP.equals(activity.currentInput) ||
                SECOND_JOYSTICK_RIGHT.equals(activity.currentInput);

        // Mapping is disabled for exactly these four joystick inputs and enabled for every other
        // input.
        activity.isMappingEnabled = !MAIN_JOYSTICK_UP.equals(activity.currentInput) &&
                !MAIN_JOYSTICK_RIGHT.equals(activity.currentInput) &&
                !SECOND_JOYSTICK_UP.equals(activity.currentInput) &&
                !SECOND_JOYSTICK_RIGHT.equals(activity.currentInput);

        // Only the LT and RT pages use delayed capture.
        activity.isDelayedCapture = LT_BUTTON.equals(activity.currentInput) || RT_BUTTON.equals(activity.currentInput);
        // Both joysticks are marked at rest on each new page.
        activity.isMainJoystickAtRest = true;
        activity.isSecondJoystickAtRest = true;
    }
}
