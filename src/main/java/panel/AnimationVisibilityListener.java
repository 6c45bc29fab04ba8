/*
 * Links a sliding panel's animation lifecycle to its container's visibility. It marks the panel as
 * animating from start to end, and applies finalVisibility at the end when isOpening is true or at
 * the start otherwise. An animation that reveals the container therefore shows it while it moves,
 * and one that hides it removes it only after it has moved.
 */
package panel;

import android.view.animation.Animation;

public final class AnimationVisibilityListener implements Animation.AnimationListener {
    public final boolean isOpening;
    public final SlidingPanel panel;
    public final int finalVisibility;

    public AnimationVisibilityListener(SlidingPanel panel, boolean isOpening, int finalVisibility) {
        this.panel = panel;
        this.isOpening = isOpening;
        this.finalVisibility = finalVisibility;
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        if (this.isOpening) {
            this.panel.containerLayout.setVisibility(this.finalVisibility);
        }
        this.panel.animating = false;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.panel.animating = true;
        if (this.isOpening) {
            return;
        }
        this.panel.containerLayout.setVisibility(this.finalVisibility);
    }
}
