/*
 * Shows a shoulder button and its trigger in one view and turns their presses and releases into
 * listener calls and optional vibration. The constructor picks the two drawables from
 * config.mirrored and registers a PanelLayoutListener that runs on global layout. press and
 * release then set the matching child's pressed state, notify listener when one is set, and
 * vibrate according to the config flag for the id's kind.
 */
package panel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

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
public final class ShoulderButtonView extends BaseButtonsView {
    public static final int ID_SHOULDER = 0;

    public final ShoulderButtonConfig config;
    public final PanelLayoutListener layoutListener;
    // Background of the first and the second button.
    public final ArrayList<Integer> buttonIds = new ArrayList<>();
    // Stays null until assigned from outside; press and release then skip the notification but
    // still update the button and vibrate.
    public ComponentEventListener listener;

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
        super(context, shoulderButtonConfig.toggleTouchMode);
        this.config = shoulderButtonConfig;
        // The order of the two drawables differs per side: lt before lb when mirrored, rb before
        // rt otherwise.
        if (shoulderButtonConfig.mirrored) {
            this.buttonIds.add(R.drawable.shoulder_button_lt);
            this.buttonIds.add(R.drawable.shoulder_button_lb);
        } else {
            this.buttonIds.add(R.drawable.shoulder_button_rb);
            this.buttonIds.add(R.drawable.shoulder_button_rt);
        }
        // The count 2 equals the number of drawables added just above.
        this.layoutListener = new PanelLayoutListener(this, 2);
        getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
    }

    // Only 4096 and 8192 count as shoulders; any other id, including the triggers 65536 and
    // 131072, is steered by the Volume vibration flags in press and release.
    public final boolean isShoulder(int id) {
        return id == 4096 || id == 8192;
    }

    public final void press(int id) {
        // getButtonView may return null, so the pressed state is only set when a view comes back.
        View button = getButtonView(id);
        if (button != null) {
            button.setPressed(true);
        }
        // A listener exception is swallowed, so a failing consumer cannot stop the vibration step
        // or the touch handling that called press.
        try {
            if (this.listener != null) {
                this.listener.onTriggerPress(id);
            }
        } catch (Exception unused) {
        }
        // press reads the Down flags and release the Up flags, so each edge can vibrate on its
        // own.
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
}
