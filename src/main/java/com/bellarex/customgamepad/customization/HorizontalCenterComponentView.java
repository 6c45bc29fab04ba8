/*
 * Gives a component two side handles that change only its width, in place of the corner handles
 * and uniform resize of ResizableComponentView. A drag sets the width to the width at touch start
 * plus the horizontal delta. The left handle also shifts the left margin so the right edge stays
 * in place. resizeComponent then clamps the width and caps it to the space left on screen before
 * applying it.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.bellarex.customgamepad.model.GamepadComponentModel;
import app.gamepad.util.DimenUtils;

/**
 * Resize behavior of components that can't be resized uniformly.
 * Each component has a width and height that can be tuned independently of each other.
 */
public class HorizontalCenterComponentView extends ResizableComponentView {

    public HorizontalCenterComponentView(Context context, GamepadComponentModel model, int screenWidth, int screenHeight) {
        super(context, model, screenWidth, screenHeight);
    }

    /**
     * The ResizableComponentView constructor calls this override for every ComponentPosition.
     * Returning null for all but CENTER_LEFT and CENTER_RIGHT is what limits this view to two
     * handles.
     */
    @Override
    public RelativeLayout.LayoutParams createHandleParams(ComponentPosition componentPos) {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(getContext(), 50), DimenUtils.dpToPx(getContext(), 50));
        switch (componentPos) {
            case CENTER_LEFT:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                break;
            case CENTER_RIGHT:
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            default:
                return null;
        }

        return layoutParams;
    }

    @Override
    public void resizeComponent(RelativeLayout.LayoutParams params, ComponentPosition componentPos) {
        final Rect currentOuterRect = DimenUtils.getViewRect(this);
        switch (componentPos) {
            // Same behavior as left resize handle for normal ResizableComponentView
            case CENTER_LEFT:
                params.width = clampWidth(params.width);

                // If the width is larger than the distance to the current right edge, it is cut to
                // that distance, the left margin becomes 0 and the top margin is reset to the
                // current top. Example: right edge 300 and width 350 give width 300 at margin 0.
                int rightSpace = currentOuterRect.right;
                int offsetX = rightSpace - params.width;
                int yMargin = currentOuterRect.top;
                if (offsetX < 0) {
                    params.width = rightSpace;
                    params.setMargins(currentOuterRect.right - rightSpace, yMargin, 0, 0);
                } else {
                    // Within bounds, the margin is recomputed from the right edge only when the
                    // width sits exactly at the minimum or maximum component width.
                    int newBound = alignToRightEdge(params.width, params.leftMargin);
                    params.leftMargin = newBound;
                }

                setResizeLayoutParams(params);
                break;
            case CENTER_RIGHT:
                params.width = clampWidth(params.width);

                int leftSpace = currentOuterRect.left;
                offsetX = params.width + leftSpace;

                // Example: with the left edge at 800 on a 1000-pixel-wide screen, a requested
                // width of 300 becomes 200.
                if (offsetX > screenWidth) {
                    params.width = screenWidth - leftSpace;
                }

                setResizeLayoutParams(params);
                break;
            default:
                return;
        }
    }

    @Override
    public void applyDragDelta(ComponentPosition componentPos, int x, int y) {
        switch (componentPos) {
            case CENTER_LEFT:
                // Negating x makes a leftward drag grow the width, and shifting the left margin by
                // the raw delta keeps the right edge fixed. Example: start width 200 at margin 100
                // with a drag of -40 gives width 240 at margin 60. The top margin returns to its
                // start value.
                x = -x;
                RelativeLayout.LayoutParams currentSizeParams = (RelativeLayout.LayoutParams) getLayoutParams();
                applySizeDelta(x, currentSizeParams);
                applyOffsetMargins(-x, 0, currentSizeParams);
                resizeComponent(currentSizeParams, ComponentPosition.CENTER_LEFT);
                break;
            case CENTER_RIGHT:
                RelativeLayout.LayoutParams currentLayoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
                applySizeDelta(x, currentLayoutParams);
                resizeComponent(currentLayoutParams, ComponentPosition.CENTER_RIGHT);
                break;
        }
    }

    /**
     * Only the width changes here. Height keeps its current value, whereas the superclass adds the
     * delta to both dimensions.
     */
    @Override
    public final RelativeLayout.LayoutParams applySizeDelta(int x, RelativeLayout.LayoutParams params) {
        params.width = this.touchState.startWidth + x;
        return params;
    }
}
