/*
 * Adds top and bottom handles that change only height to the side-handle component, giving it four
 * edge handles. CENTER_UP and CENTER_DOWN are handled here, and every other position passes to
 * HorizontalCenterComponentView. Dragging the top handle grows the height upward and moves the top
 * margin so the bottom edge stays put. resizeComponent then clamps the height and caps it to the
 * space above or below.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.bellarex.customgamepad.model.GamepadComponentModel;
import app.gamepad.util.DimenUtils;

public final class VerticalCenterComponentView extends HorizontalCenterComponentView {

    public VerticalCenterComponentView(Context context, GamepadComponentModel model, int screenWidth, int screenHeight) {
        super(context, model, screenWidth, screenHeight);
    }

    @Override
    public final RelativeLayout.LayoutParams createHandleParams(ComponentPosition componentPos) {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(getContext(), 50), DimenUtils.dpToPx(getContext(), 50));

        switch (componentPos) {
            case CENTER_UP:
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                break;
            case CENTER_DOWN:
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            default:
                // Delegating adds the left and right handles, since the parent class returns
                // params for those two positions.
                return super.createHandleParams(componentPos);
        }

        return layoutParams;
    }

    @Override
    public final void resizeComponent(RelativeLayout.LayoutParams params, ComponentPosition componentPos) {
        final Rect currentOuterRect = DimenUtils.getViewRect(this);
        switch (componentPos) {
            case CENTER_UP:
                params.height = clampHeight(params.height);

                int bottomSpace = currentOuterRect.bottom;
                int offsetY = bottomSpace - params.height;
                // Would the resized component exceed the top screen border?
                if (offsetY < 0) {
                    // The height is cut to the distance to the current bottom edge, the top margin
                    // becomes 0 and the left margin is set from the current left edge. Example:
                    // bottom 400 and a requested height of 450 give height 400 at top 0.
                    params.height = bottomSpace;
                    params.setMargins(currentOuterRect.left, bottomSpace - params.height, 0, 0);
                } else {
                    params.topMargin = alignToBottomEdge(params.height, params.topMargin);
                }

                setResizeLayoutParams(params);
                break;
            case CENTER_DOWN:
                params.height = clampHeight(params.height);

                int topSpace = currentOuterRect.top;
                // Would the resized component exceed the bottom screen border?
                if (params.height + topSpace > screenHeight) {
                    // Example: with the top at 900 on a 1000-pixel-high screen, a requested height
                    // of 250 becomes 100.
                    params.height = screenHeight - topSpace;
                }

                setResizeLayoutParams(params);
                break;
            default:
                super.resizeComponent(params, componentPos);
        }
    }

    @Override
    public final void applyDragDelta(ComponentPosition componentPos, int x, int y) {
        switch (componentPos) {
            case CENTER_UP:
                // Negating y makes an upward drag grow the height, and moving the top margin by
                // the raw delta keeps the bottom edge fixed. Example: height 100 at top 300 with a
                // drag of -20 gives height 120 at top 280. The left margin returns to its start
                // value and the width is left alone.
                y = -y;
                RelativeLayout.LayoutParams currentSizeParams = (RelativeLayout.LayoutParams) getLayoutParams();
                currentSizeParams.height = this.touchState.startHeight + y;
                applyOffsetMargins(0, -y, currentSizeParams);
                resizeComponent(currentSizeParams, ComponentPosition.CENTER_UP);
                break;
            case CENTER_DOWN:
                RelativeLayout.LayoutParams curParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // The bottom handle only changes height; the margins stay, so the top edge holds.
                curParams.height = this.touchState.startHeight + y;
                resizeComponent(curParams, ComponentPosition.CENTER_DOWN);
                break;
            default:
                super.applyDragDelta(componentPos, x, y);
        }
    }
}
