package panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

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
public final class ActionButtonsView extends RelativeLayout {
    public final ActionButtonsConfig config;
    public final PanelLayoutListener layoutListener;
    // The view's measured height and width; 100 of them give the base button size.
    public float heightPercent;
    public float widthPercent;
    public final int[] buttonIds = new int[4];
    public final ArrayList<Integer> backgroundResources = new ArrayList<>();
    public final ArrayList<View> buttonViews = new ArrayList<>();
    public final ArrayList<ButtonListener> listeners = new ArrayList<>();
    public final Vibrator vibrator;
    // Button id held by each pointer id.
    public final SparseIntArray pressedButtons = new SparseIntArray();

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
        super(context);
        this.config = actionButtonsConfig;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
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

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.heightPercent = h;
        this.widthPercent = w;
    }

    /**
     * The id of the button under (x, y), or 0 when there is none.
     */
    public final int findButton(float x, float y) {
        Rect rect = new Rect();
        for (View button : this.buttonViews) {
            button.getHitRect(rect);
            if (rect.contains((int) x, (int) y)) {
                return button.getId();
            }
        }
        return 0;
    }

    public final View getButtonView(int id) {
        for (View button : this.buttonViews) {
            if (button.getId() == id) {
                return button;
            }
        }
        return null;
    }

    public final void press(int id) {
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(true);
        }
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

    public final void vibrate() {
        if (this.vibrator != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    this.vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    this.vibrator.vibrate(15L);
                }
            } catch (Exception unused) {
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        int pointerId = motionEvent.getPointerId(actionIndex);
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            int id = findButton(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex));
            if (id == 0) {
                return true;
            }
            if (this.config.toggleTouchMode) {
                View button = getButtonView(id);
                if (button != null && button.isPressed()) {
                    release(id);
                } else {
                    press(id);
                }
            } else if (this.pressedButtons.indexOfValue(id) < 0) {
                this.pressedButtons.put(pointerId, id);
                press(id);
            }
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_MOVE) {
            if (!this.config.touchOptimization || this.config.toggleTouchMode) {
                return true;
            }
            for (int i = 0; i < motionEvent.getPointerCount(); i++) {
                int movedPointerId = motionEvent.getPointerId(i);
                int heldId = this.pressedButtons.get(movedPointerId, 0);
                int id = findButton(motionEvent.getX(i), motionEvent.getY(i));
                if (id != 0 && id != heldId && this.pressedButtons.indexOfValue(id) < 0) {
                    if (heldId != 0) {
                        release(heldId);
                    }
                    this.pressedButtons.put(movedPointerId, id);
                    press(id);
                }
            }
            return true;
        }
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            if (this.config.toggleTouchMode) {
                return true;
            }
            if (actionMasked == MotionEvent.ACTION_CANCEL) {
                for (int i = 0; i < this.pressedButtons.size(); i++) {
                    release(this.pressedButtons.valueAt(i));
                }
                this.pressedButtons.clear();
                return true;
            }
            int heldId = this.pressedButtons.get(pointerId, 0);
            if (heldId != 0) {
                this.pressedButtons.delete(pointerId);
                release(heldId);
            }
            return true;
        }
        return true;
    }
}
