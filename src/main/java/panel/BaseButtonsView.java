/*
 * Base for a view holding several buttons. It maps touch pointers to buttons and leaves press and
 * release to subclasses. Down hit-tests the finger and, unless toggling, records the
 * pointer-to-button pair in pressedButtons. Up releases that pointer's button, and cancel releases
 * all of them. The view size is stored on each resize for subclasses to size their buttons.
 */
package panel;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Buttons in one view. Touches are hit-tested here for every finger, so several buttons can be
 * held at once; in toggle touch mode each tap flips a button instead of following the finger.
 */
public abstract class BaseButtonsView extends RelativeLayout {
    public final boolean toggleTouchMode;
    // The view's measured height and width; 100 of them give the base button size.
    public float heightPercent;
    public float widthPercent;
    public final ArrayList<View> buttonViews = new ArrayList<>();
    /**
     * May be null when the service is missing. vibrate checks for that.
     */
    public final Vibrator vibrator;
    // Button id held by each pointer id.
    public final SparseIntArray pressedButtons = new SparseIntArray();

    public BaseButtonsView(Context context, boolean toggleTouchMode) {
        super(context);
        this.toggleTouchMode = toggleTouchMode;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Subclasses show the pressed state and notify listeners. This class only decides when to call
     * them.
     */
    public abstract void press(int id);

    public abstract void release(int id);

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
        // Hit rects are in this view's coordinates, the same as the event's. On overlap, the
        // earliest view in buttonViews wins. Because 0 means none, a button needs a nonzero id to
        // be hittable.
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
    public boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        int actionIndex = motionEvent.getActionIndex();
        // Read for every action. It only matters for down and up handling.
        int pointerId = motionEvent.getPointerId(actionIndex);
        if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
            int id = findButton(motionEvent.getX(actionIndex), motionEvent.getY(actionIndex));
            if (id == 0) {
                return true;
            }
            // Toggle mode flips by the button's pressed state and records no pointer, so up events
            // change nothing.
            if (this.toggleTouchMode) {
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
        if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_POINTER_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
            if (this.toggleTouchMode) {
                return true;
            }
            // Cancel releases every held button, since no separate up events follow.
            if (actionMasked == MotionEvent.ACTION_CANCEL) {
                for (int i = 0; i < this.pressedButtons.size(); i++) {
                    release(this.pressedButtons.valueAt(i));
                }
                this.pressedButtons.clear();
                return true;
            }
            // A pointer that landed on no button has no entry, reads 0 and releases nothing.
            int heldId = this.pressedButtons.get(pointerId, 0);
            if (heldId != 0) {
                this.pressedButtons.delete(pointerId);
                release(heldId);
            }
            return true;
        }
        // Moves and other events are consumed unchanged. ActionButtonsView overrides move to let
        // fingers slide between buttons.
        return true;
    }
}
