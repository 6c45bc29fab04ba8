package com.bellarex.customgamepad.customization;

import android.view.View;
import android.view.animation.Animation;

/**
 * Tracks the dock panel's animating state and hides its list once a closing slide ends.
 */
public final class PanelAnimationListener implements Animation.AnimationListener {

    public final DockPanel panel;

    public PanelAnimationListener(DockPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        panel.isAnimating = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!panel.isPanelOpen) {
            panel.listContainer.setVisibility(View.GONE);
        }
        panel.isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
