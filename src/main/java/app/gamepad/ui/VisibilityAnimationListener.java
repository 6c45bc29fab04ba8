package app.gamepad.ui;

import android.view.animation.Animation;

import com.bellarex.customgamepad.customization.DockPanel;

/**
 * AnimationListener that applies a visibility to the dock panel's list container
 * either when the animation starts or when it ends, and tracks the animating state.
 */
public final class VisibilityAnimationListener implements Animation.AnimationListener {

    public final DockPanel panel;
    /**
     * The unchosen phase leaves the container's visibility untouched.
     */
    public final boolean showAtEnd;   // true → apply visibility on end, false → apply visibility on start
    public final int visibility;     // the visibility to apply to the list container

    public VisibilityAnimationListener(DockPanel panel, boolean showAtEnd, int visibility) {
        this.panel = panel;
        this.showAtEnd = showAtEnd;
        this.visibility = visibility;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Stays true for the whole run, so code checking isAnimating can tell a transition is
        // still in progress.
        panel.isAnimating = true;
        if (!showAtEnd) {
            panel.listContainer.setVisibility(visibility);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (showAtEnd) {
            panel.listContainer.setVisibility(visibility);
        }
        // Cleared only after any end-time visibility is applied, so a false value means the final
        // visibility is set.
        panel.isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
