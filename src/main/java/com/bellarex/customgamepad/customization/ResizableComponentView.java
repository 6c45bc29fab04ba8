/*
 * Makes a gamepad component resizable through corner handles that show only in edit mode. On
 * ACTION_DOWN, a handle's touches go to handleTouch, which records the starting raw position, size
 * and margins in a TouchState. Each move becomes a delta from that start, snapped to the grid in
 * grid mode, and is passed to applyDragDelta. applyDragDelta rebuilds the layout params from the
 * start values, then resizeComponent clamps them and keeps them on screen. Drag listeners are told
 * of the start, each move and the stop. Subclasses change which handles exist and how a delta maps
 * to size through the overridable methods.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellarex.customgamepad.enumeration.DragMode;
import com.bellarex.customgamepad.model.GamepadComponentModel;
import app.gamepad.util.DimenUtils;

import java.util.ArrayList;

public class ResizableComponentView extends GamepadComponentView {

    /**
     * Every handle made in the constructor. It is kept so edit mode can show or hide them together
     * and addView can keep them on top.
     */
    public final ArrayList<ImageView> componentHandles = new ArrayList<>();
    /**
     * The handle being dragged, or null. While it is set, ACTION_DOWN on any handle is ignored, so
     * only one resize runs at a time.
     */
    public View activeHandle = null;


    public ResizableComponentView(Context context, GamepadComponentModel model, int screenWidth, int screenHeight) {
        super(context, model, screenWidth, screenHeight);

        // Initialize resize handles
        for (ComponentPosition componentPos : ComponentPosition.values()) {
            // Each position is offered to createHandleParams, which subclasses override. A null
            // result means that position gets no handle.
            final RelativeLayout.LayoutParams componentHandleParams = createHandleParams(componentPos);
            if (componentHandleParams != null) {

                // Drawable resource ids. Each listed position picks its own, and this first value
                // is kept for any position not in the switch.
                int handleResource = 2131231233;
                switch (componentPos) {
                    case TOP_LEFT:
                        handleResource = 2131231234;
                        break;
                    case TOP_RIGHT:
                        handleResource = 2131231235;
                        break;
                    case BOTTOM_RIGHT:
                        handleResource = 2131231228;
                        break;
                    case BOTTOM_LEFT:
                        handleResource = 2131231227;
                        break;
                    case CENTER_LEFT:
                        handleResource = 2131231230;
                        break;
                    case CENTER_RIGHT:
                        handleResource = 2131231231;
                        break;
                    case CENTER_UP:
                        handleResource = 2131231232;
                        break;
                    case CENTER_DOWN:
                        handleResource = 2131231229;
                        break;
                }

                final int curHandleResource = handleResource;
                ImageView componentHandle = new ImageView(getContext());
                componentHandle.setLayoutParams(componentHandleParams);
                componentHandle.setBackgroundResource(curHandleResource);
                // Handles start hidden and become visible only through setEditStatus(true).
                componentHandle.setVisibility(INVISIBLE);
                // The lambda captures the position, so handleTouch knows which handle fired
                // without inspecting the view.
                componentHandle.setOnTouchListener((v, event) -> ResizableComponentView.handleTouch(ResizableComponentView.this, componentPos, v, event));

                // The handle is added to the list before addView, so the addView override already
                // raises this new handle along with the rest.
                componentHandles.add(componentHandle);
                addView(componentHandle);
            }
        }
    }

    public static boolean handleTouch(ResizableComponentView that, ComponentPosition componentPos, View v, MotionEvent event) {
        // The starting values are captured once. Every later move computes its delta from them, so
        // rounding or clamping on one move never carries into the next.
        if (event.getAction() == MotionEvent.ACTION_DOWN && that.activeHandle == null) {
            final RelativeLayout.LayoutParams curParams = (RelativeLayout.LayoutParams) that.getLayoutParams();

            ResizableComponentView.TouchState touchState = new ResizableComponentView.TouchState();
            touchState.startRawX = (int) event.getRawX();
            touchState.startRawY = (int) event.getRawY();
            touchState.startWidth = that.getWidth();
            touchState.startHeight = that.getHeight();
            touchState.startLeftMargin = curParams.leftMargin;
            touchState.startTopMargin = curParams.topMargin;
            // touchState and activeHandle are both set before listeners run, so onDragStart
            // already sees isResizing() as true.
            that.touchState = touchState;
            that.setCurrentActiveResizeHandle(v);
            for (ComponentDragListener listener : that.dragListeners)
                listener.onDragStart(that);
            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE && that.touchState != null) {
            // Moves count only from the handle that started the drag. Events on other handles fall
            // through to return false.
            if (that.activeHandle == v) {

                final int xDelta = (int) (event.getRawX() - that.touchState.startRawX);
                final int yDelta = (int) (event.getRawY() - that.touchState.startRawY);
                int gridAwareXDelta = xDelta;
                int gridAwareYDelta = yDelta;
                // Snapping rounds to the nearest step. Example: with gridStep 40, a delta of 57
                // becomes 40 and 61 becomes 80.
                if (that.dragMode == DragMode.GRID_MODE) {
                    // snap the deltas to the nearest grid step
                    gridAwareXDelta = Math.round((float) xDelta / that.gridStep) * that.gridStep;
                    gridAwareYDelta = Math.round((float) yDelta / that.gridStep) * that.gridStep;
                }

                that.applyDragDelta(componentPos, gridAwareXDelta, gridAwareYDelta);

                for (ComponentDragListener listener : that.dragListeners)
                    listener.onDrag(that);
                return true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (that.activeHandle == v) {
                that.touchState = null;
                that.activeHandle = null;
                for (ComponentDragListener listener : that.dragListeners)
                    listener.onDragStop(that);

                return true;
            }
        }

        // Events this method does not handle return false, so this listener does not consume them.
        return false;
    }

    private void setCurrentActiveResizeHandle(View view) {
        activeHandle = view;
    }

    /**
     * True from ACTION_DOWN on a handle until its up or cancel event.
     */
    @Override
    public final boolean isResizing() {
        return activeHandle != null;
    }

    /**
     * Each added child, handles included, re-raises all handles so they draw over content added
     * later.
     */
    @Override
    public final void addView(View view) {
        super.addView(view);
        // bring the handles to the front so they are over the component
        for (ImageView handle : componentHandles)
            handle.bringToFront();
    }

    /**
     * Overlap changes only the background tint; the view is not moved.
     */
    @Override
    public final void setOverlapping(boolean overlapping) {
        this.setBackgroundColor(getTintColor(overlapping));
    }

    @Override
    public final void addHandle(ImageView handle) {
        addView(handle);
    }

    @Override
    public int getBottomOfView() {
        return getBottom();
    }

    @Override
    public int getLeftOfView() {
        return getLeft();
    }

    @Override
    public int getRightOfView() {
        return getRight();
    }

    @Override
    public int getTopOfView() {
        return getTop();
    }

    /**
     * Handles are 50 dp squares. They align to the physical left and right edges, so the handles
     * keep their sides in right-to-left layouts. Any non-corner position returns null and gets no handle.
     */
    public RelativeLayout.LayoutParams createHandleParams(ComponentPosition componentPos) {
        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(DimenUtils.dpToPx(getContext(), 50), DimenUtils.dpToPx(getContext(), 50));

        switch (componentPos) {
            case TOP_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            case TOP_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_RIGHT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case BOTTOM_LEFT:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                break;
            default:
                return null;
        }

        return layoutParams;
    }

    /**
     * Each corner case first passes the size through clampWidth and clampHeight. If the result
     * would cross a screen edge, it is replaced by a square that fits while the opposite corner
     * stays where it was. Positions other than the four corners do nothing here.
     */
    public void resizeComponent(RelativeLayout.LayoutParams params, ComponentPosition componentPos) {
        final Rect currentOuterRect = DimenUtils.getViewRect(this);
        switch (componentPos) {
            // If exceeding left or top, shrink to the available space and keep the bottom right corner in place
            case TOP_LEFT:
                params.width = clampWidth(params.width);
                params.height = clampHeight(params.height);

                int bottomSpace = currentOuterRect.bottom;
                int rightSpace = currentOuterRect.right;
                int offsetX = rightSpace - params.width;
                int offsetY = bottomSpace - params.height;
                // Example of the fallback: right 500, bottom 400 and a requested 450x450 give
                // offsetY -50. The bound is min(400, 500) = 400, the margins become 100 and 0, and
                // the size becomes 400x400.
                if (offsetY >= 0 && offsetX >= 0) {
                    params.topMargin = alignToBottomEdge(params.height, params.topMargin);
                    params.leftMargin = alignToRightEdge(params.width, params.leftMargin);
                } else {
                    int newBound = Math.min(bottomSpace, rightSpace);
                    int xMargin = currentOuterRect.right - newBound;
                    int yMargin = currentOuterRect.bottom - newBound;
                    params.width = newBound;
                    params.height = newBound;
                    params.setMargins(xMargin, yMargin, 0, 0);
                }

                setResizeLayoutParams(params);
                break;
            // If exceeding top or right, shrink to the available space and keep the bottom left corner in place
            case TOP_RIGHT:
                params.width = clampWidth(params.width);
                params.height = clampHeight(params.height);

                bottomSpace = currentOuterRect.bottom;
                int leftSpace = currentOuterRect.left;
                offsetX = params.width + leftSpace;
                // Example: left 700 on a 1000-pixel-wide screen, bottom 600 and a requested
                // 400x400 give offsetX 1100. The bound is min(600, 300) = 300, and the top margin
                // becomes 300 while the left margin stays.
                if (bottomSpace - params.height >= 0 && offsetX <= screenWidth) {
                    params.topMargin = alignToBottomEdge(params.height, params.topMargin);
                } else {
                    int newBound = Math.min(bottomSpace, screenWidth - leftSpace);
                    int yMargin = currentOuterRect.bottom - newBound;
                    params.width = newBound;
                    params.height = newBound;
                    params.setMargins(params.leftMargin, yMargin, 0, 0);
                }

                setResizeLayoutParams(params);
                break;
            // If exceeding bottom or right, shrink to the available space
            case BOTTOM_RIGHT:
                params.width = clampWidth(params.width);
                params.height = clampHeight(params.height);

                int topSpace = currentOuterRect.top;
                leftSpace = currentOuterRect.left;
                offsetX = params.width + leftSpace;
                offsetY = params.height + topSpace;
                // Would the resized component exceed one of the screen borders at the bottom right corner?
                if (offsetY > screenHeight || offsetX > screenWidth) {
                    // Only width and height change and the margins stay, so the top-left corner is
                    // the fixed point.
                    int newBound = Math.min(screenHeight - topSpace, screenWidth - leftSpace);
                    params.width = newBound;
                    params.height = newBound;
                }

                setResizeLayoutParams(params);
                break;
            // If exceeding bottom or left, shrink to the available space and keep the top right corner in place
            case BOTTOM_LEFT:
                params.width = clampWidth(params.width);
                params.height = clampHeight(params.height);

                topSpace = currentOuterRect.top;
                rightSpace = currentOuterRect.right;
                offsetY = params.height + topSpace;
                offsetX = rightSpace - params.width;
                // The fallback keeps the current top margin and moves the left margin so the right
                // edge stays where it was.
                if (offsetY <= screenHeight && offsetX >= 0) {
                    params.leftMargin = alignToRightEdge(params.width, params.leftMargin);
                } else {
                    int newBound = Math.min(screenHeight - topSpace, rightSpace);
                    int xMargin = currentOuterRect.right - newBound;
                    params.width = newBound;
                    params.height = newBound;
                    params.setMargins(xMargin, params.topMargin, 0, 0);
                }

                setResizeLayoutParams(params);
                break;
        }
    }

    /**
     * Every corner uses only the horizontal delta and ignores y, so width and height always grow
     * by the same amount.
     */
    public void applyDragDelta(ComponentPosition componentPos, int x, int y) {
        switch (componentPos) {
            case TOP_LEFT:
                // Negating x makes a drag toward the top-left grow the component, and moving both
                // margins by the raw delta keeps the bottom-right corner fixed. Example: 200x200
                // at margins 100,100 with a drag of -30 gives 230x230 at 70,70.
                x *= -1;

                RelativeLayout.LayoutParams currentSizeParams2 = (RelativeLayout.LayoutParams) getLayoutParams();
                applySizeDelta(x, currentSizeParams2);
                // uniform resize: both margins follow the horizontal delta
                applyOffsetMargins(-x, -x, currentSizeParams2);

                resizeComponent(currentSizeParams2, ComponentPosition.TOP_LEFT);
                break;
            case TOP_RIGHT:
                RelativeLayout.LayoutParams currentSizeParams = (RelativeLayout.LayoutParams) getLayoutParams();
                applySizeDelta(x, currentSizeParams);
                // The left margin returns to its start value and only the top margin moves up by
                // the growth, so the bottom-left corner holds.
                applyOffsetMargins(0, -x, currentSizeParams);

                resizeComponent(currentSizeParams, ComponentPosition.TOP_RIGHT);
                break;
            case BOTTOM_RIGHT:
                RelativeLayout.LayoutParams curParams = (RelativeLayout.LayoutParams) getLayoutParams();
                // No margin change, so growth extends right and down from the top-left corner.
                applySizeDelta(x, curParams);

                resizeComponent(curParams, ComponentPosition.BOTTOM_RIGHT);
                break;
            case BOTTOM_LEFT:
                x *= -1;

                var currentParamz = (RelativeLayout.LayoutParams) getLayoutParams();
                applySizeDelta(x, currentParamz);
                applyOffsetMargins(-x, 0, currentParamz);

                resizeComponent(currentParamz, ComponentPosition.BOTTOM_LEFT);
                break;
        }

    }

    /**
     * Sets margins absolutely from the start values rather than adding to the current ones, and
     * zeroes the right and bottom margins. It reads touchState, which is set only during a drag.
     */
    public final void applyOffsetMargins(int x, int y, RelativeLayout.LayoutParams params) {
        params.setMargins(touchState.startLeftMargin + x, touchState.startTopMargin + y, 0, 0);
    }

    /**
     * Adding the same delta to both dimensions keeps their difference, not their ratio. Example:
     * 200x100 plus 50 gives 250x150.
     */
    public RelativeLayout.LayoutParams applySizeDelta(int xDelta, RelativeLayout.LayoutParams params) {
        params.width = this.touchState.startWidth + xDelta;
        params.height = this.touchState.startHeight + xDelta;
        return params;
    }

    /**
     * Handles follow the edit flag. In both modes the background resets to the non-overlapping
     * tint.
     */
    @Override
    public void setEditStatus(boolean inEditMode) {
        this.editing = inEditMode;
        for (ImageView handle : componentHandles)
            handle.setVisibility(editing ? VISIBLE : INVISIBLE);

        this.setBackgroundColor(getTintColor(false));
    }

    /**
     * Recomputes the margin only when the width equals the minimum or maximum component width,
     * putting the left edge that far from the current right edge. Example: right edge 500 and a
     * width at a minimum of 100 give margin 400. Otherwise the margin passed in is returned.
     */
    public final int alignToRightEdge(int elementWidth, int xMargin) {
        int rightMargin = xMargin;
        if (elementWidth == getMaxComponentWidth() || elementWidth == getMinComponentWidth())
            rightMargin = DimenUtils.getViewRect(this).right - elementWidth;
        return rightMargin;
    }

    /**
     * Same rule for height against the current bottom edge. The second parameter is the top margin
     * kept when the height is at neither limit.
     */
    public final int alignToBottomEdge(int elementHeight, int xMargin) {
        int topMargin = xMargin;
        if (elementHeight == getMaxComponentHeight() || elementHeight == getMinComponentHeight())
            topMargin = DimenUtils.getViewRect(this).bottom - elementHeight;
        return topMargin;
    }
}
