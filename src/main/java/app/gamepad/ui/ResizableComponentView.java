/*
 * Adds move and pinch-resize behaviour to a gamepad component view on the edit surface. The touch
 * listener feeds two-finger events into scaleDetector and sets pinching. The nested
 * PinchScaleListener then grows or shrinks the view by the change in finger span, keeps it within
 * the surface size, and passes each size through clampWidth. The background tint marks overlap and
 * is reset when edit mode changes, and the edge getters report the view's layout position within
 * its parent.
 */
package app.gamepad.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellarex.customgamepad.customization.GamepadComponentView;
import com.bellarex.customgamepad.model.GamepadComponentModel;

import app.gamepad.util.DimenUtils;

/**
 * Extension of a {@link GamepadComponentView} which responds to touch move and resize events
 */
public final class ResizableComponentView extends GamepadComponentView {
    public ScaleGestureDetector scaleDetector;
    /**
     * True from the first two-pointer event until ACTION_UP; while it is set, single-pointer moves
     * do not move the view.
     */
    public boolean pinching;

    public ResizableComponentView(Context context, GamepadComponentModel object, int columnSpan, int rowSpan) {
        super(context, object, columnSpan, rowSpan);
    }

    @Override
    public boolean canDrag() {
        return false;
    }

    @Override
    public void setOverlapping(boolean highlighted) {
        setBackgroundColor(getTintColor(highlighted));
    }

    @Override
    public void addImage(ImageView image) {
        super.addView(image);
    }

    @Override
    public void addView(View view) {
        super.addView(view);
    }

    @Override
    public void setEditStatus(boolean isInEditMode) {
        editing = isInEditMode;
        // Passing false drops any overlap highlight whenever edit mode toggles.
        setBackgroundColor(getTintColor(false));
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
     * Keeps the view square: width and height always receive the same size, passed through
     * clampWidth.
     */
    public final class PinchScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            int maxSize;
            int minSize;
            // The span difference is truncated to whole pixels, so a step of less than one pixel
            // gives 0.
            int resizeChange = Math.abs((int) (detector.getPreviousSpan() - detector.getCurrentSpan()));

            if(detector.getCurrentSpan() > detector.getPreviousSpan()) {
                Rect bounds = DimenUtils.getViewRect(ResizableComponentView.this);
                // These are the right and bottom edges the view would have if it grew by the full
                // step.
                int widthChange = bounds.right + resizeChange;
                int heightChange = bounds.bottom + resizeChange;

                // Growing past the surface edges is limited to the remaining space
                if (widthChange > screenWidth) {
                    // Only one edge limits a step; the right edge is checked first. With right
                    // 500, screenWidth 520 and width 100, a step of 30 yields 120, not 130.
                    maxSize = screenWidth - bounds.right + getWidth();
                } else if (heightChange > screenHeight) {
                    // The same limit applies to the bottom edge: bottom 400, screenHeight 410 and
                    // height 100 with a step of 25 give 110, not 125.
                    maxSize = screenHeight - bounds.bottom + getHeight();
                } else {
                    // When no edge is reached, width 100 and a step of 12 ask for 112. Growth is
                    // based on width alone, so a view that is not square becomes square.
                    maxSize = resizeChange + getWidth();
                }

                int request = clampWidth(maxSize);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.width = request;
                params.height = request;

                setLayoutParams(params);
            } else if (detector.getCurrentSpan() < detector.getPreviousSpan()) {
                int widthChange = getWidth() - resizeChange;
                int heightChange = getHeight() - resizeChange;
                // Shrinking starts from the smaller side: width 100, height 90 and a step of 10
                // give 80.
                if (widthChange < heightChange) {
                    minSize = widthChange;
                } else {
                    minSize = heightChange;
                }

                int request = clampWidth(minSize);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                params.width = request;
                params.height = request;

                setLayoutParams(params);
            }

            // Returning true tells ScaleGestureDetector that the event was handled, so the next
            // previous span is this event's span and each step measures only the latest finger
            // movement.
            return true;
        }
    }
}
