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
import listener.ComponentEventListener;

/**
 * A shoulder button and its trigger in one view (mirrored: the left pair, trigger 65536 and
 * shoulder 4096; else the right pair, shoulder 8192 and trigger 131072). The buttons are built on
 * the first layout pass (PanelLayoutListener); every finger is hit-tested here.
 */
@SuppressLint({"ViewConstructor"})
public final class ShoulderButtonView extends RelativeLayout {
    public static final int ID_SHOULDER = 0;

    public final ShoulderButtonConfig config;
    public final PanelLayoutListener layoutListener;
    // The view's measured height and width; 100 of them give the base button size.
    public float heightPercent;
    public float widthPercent;
    // Background of the first and the second button.
    public final ArrayList<Integer> buttonIds = new ArrayList<>();
    public final ArrayList<View> buttonViews = new ArrayList<>();
    public ComponentEventListener listener;
    public final Vibrator vibrator;
    // Button id held by each pointer id.
    public final SparseIntArray pressedButtons = new SparseIntArray();

    public static final class ShoulderButtonConfig {
        public final boolean mirrored;
        public final boolean vibrateOnUpShoulder;
        public final boolean vibrateOnDownShoulder;
        public final boolean vibrateOnUpVolume;
        public final boolean vibrateOnDownVolume;
        // Each tap flips a button instead of following the finger.
        public final boolean toggleTouchMode;
        public final LayoutDesign design;

        public ShoulderButtonConfig(boolean mirrored, boolean vibrateOnUpShoulder, boolean vibrateOnDownShoulder, boolean vibrateOnUpVolume,
                                    boolean vibrateOnDownVolume, boolean toggleTouchMode, LayoutDesign design) {
            this.mirrored = mirrored;
            this.vibrateOnUpShoulder = vibrateOnUpShoulder;
            this.vibrateOnDownShoulder = vibrateOnDownShoulder;
            this.vibrateOnUpVolume = vibrateOnUpVolume;
            this.vibrateOnDownVolume = vibrateOnDownVolume;
            this.toggleTouchMode = toggleTouchMode;
            this.design = design;
        }
    }

    public ShoulderButtonView(Context context, ShoulderButtonConfig shoulderButtonConfig) {
        super(context);
        this.config = shoulderButtonConfig;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (shoulderButtonConfig.mirrored) {
            this.buttonIds.add(R.drawable.shoulder_button_lt);
            this.buttonIds.add(R.drawable.shoulder_button_lb);
        } else {
            this.buttonIds.add(R.drawable.shoulder_button_rb);
            this.buttonIds.add(R.drawable.shoulder_button_rt);
        }
        this.layoutListener = new PanelLayoutListener(this, 2);
        getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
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

    public final boolean isShoulder(int id) {
        return id == 4096 || id == 8192;
    }

    public final void press(int id) {
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(true);
        }
        try {
            if (this.listener != null) {
                this.listener.onTriggerPress(id);
            }
        } catch (Exception unused) {
        }
        if (isShoulder(id) ? this.config.vibrateOnDownShoulder : this.config.vibrateOnDownVolume) {
            vibrate();
        }
    }

    public final void release(int id) {
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(false);
        }
        try {
            if (this.listener != null) {
                this.listener.onTriggerRelease(id);
            }
        } catch (Exception unused) {
        }
        if (isShoulder(id) ? this.config.vibrateOnUpShoulder : this.config.vibrateOnUpVolume) {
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
