/*
 * Base view for a component on the drag surface, built from a GamepadComponentModel and a default
 * pixel size. A requested size passes through clampWidth and clampHeight, which keep it inside the
 * default size times the model's min and max scale. setResizeLayoutParams then applies it and
 * notifies every drag listener. The surface reads the component's place through getBounds, from
 * layout margins, while edit and overlap calls repaint the background tint.
 */
package com.bellarex.customgamepad.customization;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bellarex.customgamepad.enumeration.DragMode;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.model.GamepadComponentModel;

import java.util.ArrayList;

/**
 * A component placed on the drag surface. It shows the component's image, keeps its edit and
 * overlap state and bounds its size by the model's scale range around the default size.
 */
public abstract class GamepadComponentView extends RelativeLayout implements DragSurfaceLayout.DragSurfaceChild, DragSurfaceLayout.EditableComponent {

    /**
     * Notified in list order on each setResizeLayoutParams call; this class itself never adds to
     * it.
     */
    public final ArrayList<ComponentDragListener> dragListeners = new ArrayList<>();
    public final GamepadComponentModel model;
    /**
     * Base pixel size that the scale range multiplies and getInitialSize reports.
     */
    public final int defaultWidth;
    public final int defaultHeight;
    /**
     * The display size in pixels, system bars included.
     */
    public final int screenWidth;
    public final int screenHeight;
    /**
     * Null until a resize records its start; this class never assigns it.
     */
    public TouchState touchState = null;
    public DragMode dragMode = DragMode.FREE_MODE;
    public int gridStep;
    public boolean editing = false;

    public GamepadComponentView(Context context, GamepadComponentModel model, int defaultWidth, int defaultHeight) {
        super(context);
        this.model = model;
        this.defaultWidth = defaultWidth;
        this.defaultHeight = defaultHeight;

        // If the window service is unavailable, size stays 0 by 0, and so do screenWidth and
        // screenHeight.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRealSize(size);
        }
        this.screenWidth = size.x;
        this.screenHeight = size.y;
    }

    /**
     * Gets onDrag for every size or position change of the component, between onDragStart and
     * onDragStop of a resize.
     */
    public interface ComponentDragListener {
        void onDrag(GamepadComponentView component);

        default void onDragStart(GamepadComponentView component) { }

        default void onDragStop(GamepadComponentView component) { }
    }

    /**
     * Pointer position, size and margins when a resize starts.
     */
    public static final class TouchState {
        public int startRawX;
        public int startRawY;
        public int startWidth;
        public int startHeight;
        public int startLeftMargin;
        public int startTopMargin;
    }

    public void addImage(ImageView image) {
        addView(image);
    }

    public void addHandle(ImageView handle) {
        addView(handle);
    }

    /**
     * Always false here, so canDrag is true unless a subclass overrides isResizing;
     * FixedComponentView does not.
     */
    public boolean isResizing() {
        return false;
    }

    public boolean canDrag() {
        return !isResizing();
    }

    /**
     * Red while overlapping, a light tint while being edited, otherwise transparent.
     */
    public int getTintColor(boolean overlapping) {
        // Overlap wins over edit state: overlapping while editing gives red at alpha 120 of 255,
        // not the white tint at 70.
        if (overlapping) {
            return Color.argb(120, 255, 0, 0);
        }
        return editing ? Color.argb(70, 255, 255, 255) : Color.TRANSPARENT;
    }

    @Override
    public void setOverlapping(boolean overlapping) {
        this.setBackgroundColor(getTintColor(overlapping));
    }

    @Override
    public void setEditStatus(boolean inEditMode) {
        // getTintColor(false) clears any red overlap tint until setOverlapping(true) is called
        // again.
        this.editing = inEditMode;
        this.setBackgroundColor(getTintColor(false));
    }

    @Override
    public boolean isEditing() {
        return editing;
    }

    @Override
    public void setDragMode(DragMode mode) {
        this.dragMode = mode;
    }

    @Override
    public void setGridCellSize(int gridCellSize) {
        this.gridStep = gridCellSize;
    }

    /**
     * The int cast truncates toward zero: default 200 at max scale 1.5 gives 300, and 101 at 0.5
     * gives 50.
     */
    public int getMaxComponentWidth() {
        return (int) (defaultWidth * model.getMaxScale());
    }

    public int getMaxComponentHeight() {
        return (int) (defaultHeight * model.getMaxScale());
    }

    public int getMinComponentWidth() {
        return (int) (defaultWidth * model.getMinScale());
    }

    public int getMinComponentHeight() {
        return (int) (defaultHeight * model.getMinScale());
    }

    public final int clampWidth(int width) {
        // Caps at the max first, then raises to the min: with range 100 to 300, 350 gives 300 and
        // 80 gives 100. If min exceeds max, the min wins.
        return Math.max(getMinComponentWidth(), Math.min(width, getMaxComponentWidth()));
    }

    public final int clampHeight(int height) {
        return Math.max(getMinComponentHeight(), Math.min(height, getMaxComponentHeight()));
    }

    public final void setResizeLayoutParams(RelativeLayout.LayoutParams params) {
        // Listeners run after the params are set, so a getBounds call inside them already sees the
        // new size and margins.
        setLayoutParams(params);
        for (ComponentDragListener listener : dragListeners)
            listener.onDrag(this);
    }

    /**
     * Read from the layout params, so it holds before the component has been laid out.
     */
    @Override
    public Rect getBounds() {
        // Expects RelativeLayout params with explicit pixel width and height: margins 40 and 10
        // with size 200 by 100 give Rect(40, 10, 240, 110).
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        return new Rect(params.leftMargin, params.topMargin, params.leftMargin + params.width, params.topMargin + params.height);
    }

    @Override
    public Point getInitialSize() {
        return new Point(defaultWidth, defaultHeight);
    }

    @Override
    public GamepadComponentType getComponentType() {
        return model.getComponentType();
    }

    @Override
    public int getBottomOfView() {
        // Laid-out position, which can differ from getBounds until the layout pass after a resize.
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
}
