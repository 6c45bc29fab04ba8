/*
 * Shows the action buttons with drawables chosen by the layout design and reports each press and
 * release to its ButtonListeners. BaseButtonsView handles down, up and cancel. This class only
 * adds slide handling on move, where a finger entering another button releases the one it held and
 * presses the new one. press and release set the button's pressed look, notify listeners, then
 * vibrate as configured.
 */
package panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.bellarex.xbxplay.R;

import java.util.ArrayList;

import app.gamepad.layout.LayoutDesign;
import listener.ButtonListener;

/**
 * One, two or four action buttons in one view. The buttons are built on the first layout pass
 * (PanelLayoutListener), sized from the view's size; touches are hit-tested here for every
 * finger, so several buttons can be held at once.
 */
@SuppressLint({"ViewConstructor"})
public final class ActionButtonsView extends BaseButtonsView {
    public final ActionButtonsConfig config;
    public final PanelLayoutListener layoutListener;
    public final int[] buttonIds = new int[4];
    public final ArrayList<Integer> backgroundResources = new ArrayList<>();
    // Called in the order they were added.
    public final ArrayList<ButtonListener> listeners = new ArrayList<>();

    public enum ActionButtonsLayout {
        FOUR_BUTTONS_LAYOUT,
        TWO_BUTTONS_LAYOUT,
        ONE_BUTTON_LAYOUT
    }

    public static final class ActionButtonsConfig {
        public final ActionButtonsLayout layout;
        // Lets a finger slide from one button to another.
        public final boolean touchOptimization;
        public final boolean vibrateOnUp;
        public final boolean vibrateOnDown;
        // Each tap flips a button instead of following the finger.
        public final boolean toggleTouchMode;
        public final LayoutDesign design;

        public ActionButtonsConfig(ActionButtonsLayout layout, boolean touchOptimization, boolean vibrateOnUp, boolean vibrateOnDown,
                                   boolean toggleTouchMode, LayoutDesign design) {
            this.layout = layout;
            this.touchOptimization = touchOptimization;
            this.vibrateOnUp = vibrateOnUp;
            this.vibrateOnDown = vibrateOnDown;
            this.toggleTouchMode = toggleTouchMode;
            this.design = design;
        }
    }

    public ActionButtonsView(Context context, ActionButtonsConfig actionButtonsConfig) {
        super(context, actionButtonsConfig.toggleTouchMode);
        this.config = actionButtonsConfig;
        // Bottom, right, left and top button, in the order the layout pass places them.
        if (actionButtonsConfig.design == LayoutDesign.PS_DESIGN || actionButtonsConfig.design == LayoutDesign.PS_REMOTE_DESIGN) {
            this.backgroundResources.add(R.drawable.action_button_cross);
            this.backgroundResources.add(R.drawable.action_button_circle);
            this.backgroundResources.add(R.drawable.action_button_square);
            this.backgroundResources.add(R.drawable.action_button_triangle);
        } else {
            this.backgroundResources.add(R.drawable.action_button_a);
            this.backgroundResources.add(R.drawable.action_button_b);
            this.backgroundResources.add(R.drawable.action_button_x);
            this.backgroundResources.add(R.drawable.action_button_y);
        }
        this.layoutListener = new PanelLayoutListener(this, 0);
        getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    public final void addListener(ButtonListener listener) {
        this.listeners.add(listener);
    }

    // The pressed look is set first, so it shows even if a listener fails.
    public final void press(int id) {
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(true);
        }
        // The try wraps the whole loop, so a throwing listener skips those after it for this
        // event. The exception is dropped and vibration still runs.
        try {
            for (ButtonListener listener : this.listeners) {
                listener.onButtonPressed(id);
            }
        } catch (Exception unused) {
        }
        if (this.config.vibrateOnDown) {
            vibrate();
        }
    }

    // Mirrors press: unpressed look, then onButtonReleased to each listener, then optional
    // vibration.
    public final void release(int id) {
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(false);
        }
        try {
            for (ButtonListener listener : this.listeners) {
                listener.onButtonReleased(id);
            }
        } catch (Exception unused) {
        }
        if (this.config.vibrateOnUp) {
            vibrate();
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        // Down, up and cancel keep the base class's per-pointer bookkeeping.
        if (motionEvent.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return super.onTouchEvent(motionEvent);
        }
        // Without sliding, or in toggle mode, moves are consumed but change nothing.
        if (!this.config.touchOptimization || this.config.toggleTouchMode) {
            return true;
        }
        // Example: finger 0 holds A and slides onto B, which no finger holds. A is released,
        // finger 0 is mapped to B, and B is pressed. If B is already held, or the finger is over
        // no button (id 0), finger 0 keeps A.
        for (int i = 0; i < motionEvent.getPointerCount(); i++) {
            int movedPointerId = motionEvent.getPointerId(i);
            int heldId = this.pressedButtons.get(movedPointerId, 0);
            int id = findButton(motionEvent.getX(i), motionEvent.getY(i));
            // The indexOfValue check keeps one button from being held by two fingers, which would
            // press it twice.
            if (id != 0 && id != heldId && this.pressedButtons.indexOfValue(id) < 0) {
                if (heldId != 0) {
                    release(heldId);
                }
                this.pressedButtons.put(movedPointerId, id);
                press(id);
            }
        }
        // Every move is consumed so the gesture stays with this view.
        return true;
    }
}
