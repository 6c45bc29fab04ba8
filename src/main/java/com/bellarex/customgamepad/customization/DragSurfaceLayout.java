/*
 * Acts as the editing canvas for a gamepad layout: it hosts component views, keeps one of them
 * selected, moves them under the finger with optional grid snapping, and tracks which ones
 * overlap. Selection brings a view to the front, puts only that view in edit status, records it as
 * currentEditedComponent, recomputes its overlaps and notifies each DragSurfaceListener. Drags,
 * additions, non-empty removals and two-finger pinches set hasChanges, and drag mode and grid cell
 * size are pushed to editable children both when those settings change and when a child is added.
 * getAllGamepadComponentsForProfile turns the editable children into profile models, and
 * hasOverlaps checks every pair of them.
 */
package com.bellarex.customgamepad.customization;

import app.gamepad.ui.DragSurfaceTouchListener;
import app.gamepad.ui.ResizableComponentView;

import app.gamepad.util.DimenUtils;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.bellarex.customgamepad.enumeration.DragMode;
import com.bellarex.customgamepad.enumeration.GamepadComponentType;
import com.bellarex.customgamepad.model.GamepadComponentProfileModel;

import java.util.ArrayList;
import java.util.List;

public class DragSurfaceLayout extends RelativeLayout {
    /**
     * Zero; used as the start index of child loops and as the x index into the screen location
     * array.
     */
    public static final int DEFAULT_VALUE = 0;
    /**
     * Notified with onSelected after each selection and with onOverlapChanged after each
     * updateOverlaps call.
     */
    public final ArrayList<DragSurfaceListener> dragSurfaceListeners;
    /**
     * Grid step in pixels for GRID_MODE snapping; replaced by setGridCellSize and passed to each
     * child as it is added.
     */
    public int gridCellSize = 120;
    public DragMode dragMode = DragMode.FREE_MODE;
    /**
     * Set by selectComponent and cleared by clearSelection; onTouchEvent forwards pinch gestures
     * to it when it is a ResizableComponentView.
     */
    public EditableComponent currentEditedComponent = null;
    /**
     * Set to true by drags, additions, non-empty removals and pinches.
     */
    public boolean hasChanges = false;

    public DragSurfaceLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.dragSurfaceListeners = new ArrayList<DragSurfaceListener>();
        // Wait for children init and onMeasured to set the click and touch listeners on children
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                DragSurfaceLayout.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Add click and touch listener
                for (int i = DEFAULT_VALUE; i < DragSurfaceLayout.this.getChildCount(); i++) {
                    View v = DragSurfaceLayout.this.getChildAt(i);
                    if (v instanceof EditableComponent) {
                        v.setOnClickListener(v1 -> DragSurfaceLayout.selectComponent(DragSurfaceLayout.this, v1));
                        v.setOnTouchListener(new DragSurfaceTouchListener(DragSurfaceLayout.this));
                    }
                }
            }
        });
    }

    /**
     * v must implement EditableComponent, since it is cast below. If any editable child, v
     * included, is already in edit mode, the call returns with no change, so selection cannot move
     * while a component is being edited.
     */
    public static void selectComponent(DragSurfaceLayout layout, View v) {
        // Do nothing while a component is being edited
        for (int i = DEFAULT_VALUE; i < layout.getChildCount(); i++) {
            View v1 = layout.getChildAt(i);

            if (v1 instanceof EditableComponent && ((EditableComponent) v1).isEditing()) {
                return;
            }
        }

        // Bring to front and set view selected
        v.bringToFront();
        // Set all EditableComponent to edit mode false and set current selected
        // component to edit, so the state is managed by the DragLayout
        layout.setEditStatusBehaviour(v);
        // Keep track of current edited component
        layout.setCurrentEditedComponent((EditableComponent) v);
        // Check for overlaps of the selected component
        layout.updateOverlaps(v);
        // Notify select
        for (int i = 0; i < layout.dragSurfaceListeners.size(); i++)
            layout.dragSurfaceListeners.get(i).onSelected();
    }

    public EditableComponent getCurrentDraggedItem() {
        return this.currentEditedComponent;
    }

    private void setCurrentEditedComponent(EditableComponent comp) {
        this.currentEditedComponent = comp;
    }

    /**
     * Returns all children that are editable components
     */
    private List<EditableComponent> getAllEditableComponentViews() {
        ArrayList<EditableComponent> components = new ArrayList<EditableComponent>();
        for (int i = DEFAULT_VALUE; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof EditableComponent) {
                EditableComponent component = (EditableComponent) v;
                components.add(component);
            }
        }

        return components;
    }

    /**
     * Returns all children that are drag surface children
     */
    private List<DragSurfaceChild> getAllDragSurfaceChildrenViews() {
        ArrayList<DragSurfaceChild> components = new ArrayList<DragSurfaceChild>();
        for (int i = DEFAULT_VALUE; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof DragSurfaceChild) {
                DragSurfaceChild component = (DragSurfaceChild) v;
                components.add(component);
            }
        }

        return components;
    }

    /**
     * Passing null matches no child, so every editable component leaves edit mode; clearSelection
     * relies on that.
     */
    private void setEditStatusBehaviour(View view) {
        for (int i = DEFAULT_VALUE; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof EditableComponent) {
                EditableComponent component = (EditableComponent) v;
                component.setEditStatus(v == view);
            }
        }
    }

    //region View management

    @Override
    public void addView(View child) {
        // Only GamepadComponentView children reach super.addView; any other view passed here is
        // not added. Each accepted child gets the current drag mode, grid cell size, click and
        // touch listeners, and a drag listener.
        if (child instanceof GamepadComponentView) {
            final GamepadComponentView component = (GamepadComponentView) child;
            // On each drag of the component its overlaps are recomputed and the surface is marked
            // as changed.
            GamepadComponentView.ComponentDragListener dragListener = c -> {
                this.updateOverlaps(c);
                this.hasChanges = true;
            };
            ArrayList<GamepadComponentView.ComponentDragListener> dragListeners = component.dragListeners;
            if (!dragListeners.contains(dragListener)) {
                dragListeners.add(dragListener);
            }

            // Apply current mode drag mode
            ((EditableComponent) child).setDragMode(this.dragMode);
            ((EditableComponent) child).setGridCellSize(this.gridCellSize);

            if (child instanceof EditableComponent) {
                child.setOnClickListener(v -> DragSurfaceLayout.selectComponent(DragSurfaceLayout.this, v));
                child.setOnTouchListener(new DragSurfaceTouchListener(this));
            }

            // Track the insertion
            this.hasChanges = true;

            super.addView(child);
        }
    }
    //endregion

    //region Overlap calculation for specific view chain (onMove etc...)
    public void updateOverlaps(View v) {
        // Recomputes the overlap flag of every other DragSurfaceChild view against v and reports
        // one combined result to listeners, even when that result has not changed. Overlap with an
        // EditBar still sets the bar's flag but does not count toward the reported result.
        boolean hasOverlap = false;
        List<DragSurfaceChild> allViewChildren = this.getAllDragSurfaceChildrenViews();
        for (DragSurfaceChild child : allViewChildren) {
            if (v == child || !(child instanceof View)) {
                continue;
            }

            // Built anew for each child because Rect.intersect shrinks the rect to the
            // intersection when it returns true.
            Rect rectSelectedView;

            if (v instanceof DragSurfaceChild) {
                DragSurfaceChild editable = (DragSurfaceChild) v;
                rectSelectedView = new Rect(editable.getLeftOfView(),
                        editable.getTopOfView(),
                        editable.getRightOfView(),
                        editable.getBottomOfView());
            } else {
                rectSelectedView = DimenUtils.getViewRect(v);
            }

            Rect rectComponent = new Rect(child.getLeftOfView(),
                    child.getTopOfView(),
                    child.getRightOfView(),
                    child.getBottomOfView());

            // Edges must cross, not just touch: v at (0,0,100,100) and a child at (50,50,150,150)
            // intersect, while a child at (100,0,200,100) does not.
            boolean intersects = rectSelectedView.intersect(rectComponent);

            // Update child overlap status
            child.setOverlapping(intersects);

            if (!(child instanceof EditBar) && (hasOverlap || intersects)) {
                hasOverlap = true;
            }
        }

        // Notify each listener of the overlap state
        for (int i = DEFAULT_VALUE; i < this.dragSurfaceListeners.size(); i++) {
            DragSurfaceListener dragSurfaceListener = this.dragSurfaceListeners.get(i);
            dragSurfaceListener.onOverlapChanged(hasOverlap);
        }
    }
    //endregion

    //region Overlap calculation mainly for profile management
    public boolean hasOverlaps() {
        // Compares each editable view with every other one, so each pair is checked twice; any
        // intersecting pair makes the result true, and a surface with zero or one component gives
        // false. Overlap flags are only ever set to true here.
        List<EditableComponent> allViewChildren = this.getAllEditableComponentViews();
        boolean anyOverlap = false;

        for (EditableComponent component : allViewChildren) {
            if (!(component instanceof View)) {
                continue;
            }

            boolean hasOverlap = false;
            View v = (View) component;

            for (EditableComponent child : this.getAllEditableComponentViews()) {
                if (v == child || !(child instanceof View))
                    continue;

                Rect rectFocusedView;
                Rect rectComponent;

                // selected component
                if (v instanceof DragSurfaceChild) {
                    DragSurfaceChild editable = (DragSurfaceChild) v;
                    rectFocusedView = new Rect(editable.getLeftOfView(),
                            editable.getTopOfView(),
                            editable.getRightOfView(),
                            editable.getBottomOfView());
                } else {
                    rectFocusedView = DimenUtils.getViewRect(v);
                }

                // component under focused one
                View childView = (View) child;
                if (childView instanceof DragSurfaceChild) {
                    DragSurfaceChild editable = (DragSurfaceChild) childView;
                    rectComponent = new Rect(editable.getLeftOfView(),
                            editable.getTopOfView(),
                            editable.getRightOfView(),
                            editable.getBottomOfView());
                } else {
                    rectComponent = DimenUtils.getViewRect(childView);
                }

                // rectFocusedView is rebuilt for every comparison because intersect overwrites it
                // on success.
                boolean intersects = rectFocusedView.intersect(rectComponent);

                if (intersects) {
                    // Update overlap state explicitly for both components
                    if (v instanceof DragSurfaceChild) {
                        DragSurfaceChild overlapComponent = (DragSurfaceChild) v;
                        overlapComponent.setOverlapping(true);
                    }

                    if (child instanceof DragSurfaceChild) {
                        DragSurfaceChild overlapComponent = (DragSurfaceChild) child;
                        overlapComponent.setOverlapping(true);
                    }
                }

                if (hasOverlap || intersects) {
                    hasOverlap = true;
                }
            }

            if (hasOverlap) {
                anyOverlap = true;
            }
        }

        return anyOverlap;
    }

    /**
     * Stored so that components added later get the same mode through addView, then applied to
     * every current editable child.
     */
    public void setDragMode(DragMode dragMode) {
        this.dragMode = dragMode;

        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof EditableComponent) {
                EditableComponent component = (EditableComponent) v;
                component.setDragMode(dragMode);
            }
        }
    }

    public void setGridCellSize(Point cellSize) {
        // One value serves both axes, so the smaller side wins: a (120, 90) cell size gives 90.
        this.gridCellSize = Math.min(cellSize.x, cellSize.y);

        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);

            if (v instanceof EditableComponent) {
                EditableComponent component = (EditableComponent) v;
                component.setGridCellSize(this.gridCellSize);
            }
        }
    }

    public boolean hasNoComponents() {
        return this.getAllEditableComponentViews().isEmpty();
    }

    /**
     * Places v so its centre follows the pointer, clamped inside this layout. offsetLocation
     * shifts the event in place by v's on-screen position, turning view-relative coordinates into
     * screen ones, so the caller's event object is modified.
     */
    public void moveComponent(View v, MotionEvent event) {
        int[] coordinates = new int[2];
        v.getLocationOnScreen(coordinates);
        event.offsetLocation(coordinates[DEFAULT_VALUE], coordinates[1]);

        Point pt = new Point((int) event.getX(), (int) event.getY());
        // Calculate the center of the view
        int marginX = (int) (v.getWidth() * 0.5f);
        int marginY = (int) (v.getHeight() * 0.5f);

        // Set the max value to keep the component inside the parent
        int maxX = DragSurfaceLayout.this.getWidth() - marginX * 2;
        int maxY = DragSurfaceLayout.this.getHeight() - marginY * 2;

        // Skipped while the view's width or height is below 2 pixels, where the half rounds to 0,
        // which includes a view not yet measured.
        if (!(marginY == 0 || marginX == 0)) {
            int x = pt.x - marginX;
            int y = pt.y - marginY;

            x = Math.min(Math.max(x, 0), maxX);
            y = Math.min(Math.max(y, 0), maxY);

            // Snap object to the grid for perfectly aligned views
            if (this.dragMode == DragMode.GRID_MODE) {
                // If the component hit the border, keep it at the maximum position possible
                if (x < maxX) {
                    // x / gridCellSize is integer division, so the value is already truncated
                    // before Math.round: x 350 with a cell of 120 becomes 240.
                    x = Math.round(x / this.gridCellSize) * this.gridCellSize;
                }

                if (y < maxY) {
                    y = Math.round(y / this.gridCellSize) * this.gridCellSize;
                }
            }

            // New params with the view's current size and left/top margins position v relative to
            // this layout's top-left corner, replacing its previous params.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(v.getWidth(), v.getHeight());
            layoutParams.setMargins(x, y, 0, 0);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * One profile model per editable child in child order, recording its bounds as left, top,
     * width and height, plus its initial size and its type.
     */
    public List<GamepadComponentProfileModel> getAllGamepadComponentsForProfile() {
        List<EditableComponent> components = this.
                getAllEditableComponentViews();
        ArrayList<GamepadComponentProfileModel> models = new ArrayList<GamepadComponentProfileModel>();

        for (EditableComponent component : components) {
            Rect componentRect = component.getBounds();
            Point componentFinalSize = component.getInitialSize();
            GamepadComponentType componentType = component.getComponentType();

            models.add(new GamepadComponentProfileModel(componentRect.left,
                    componentRect.top,
                    componentRect.width(),
                    componentRect.height(),
                    componentFinalSize.x,
                    componentFinalSize.y,
                    componentType));
        }

        return models;
    }

    public void removeAllComponents() {
        List<EditableComponent> components = this.
                getAllEditableComponentViews();

        // Only track changes if we had something to remove
        if (components.size() > 0) {
            // The children are collected into a list first, so removing them does not disturb the
            // index-based child scan.
            for (EditableComponent component : components) {
                this.removeView((View) component);
            }

            // Track other changes
            this.hasChanges = true;
        }
    }

    public void clearSelection() {
        this.setEditStatusBehaviour(null);
        this.currentEditedComponent = null;
    }
    //endregion

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Only two-pointer moves reach the selected resizable component's scale detector and set
        // its pinching flag; the flag is cleared on ACTION_UP, which arrives when the gesture's
        // last finger lifts.
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            // Set pinching to avoid not wanted double taps
            if (this.currentEditedComponent instanceof ResizableComponentView) {
                ResizableComponentView resizableComponentView = (ResizableComponentView) this.currentEditedComponent;

                // Check if two fingers to trigger scaleDetector
                if (e.getPointerCount() == 2) {
                    resizableComponentView.scaleDetector.onTouchEvent(e);
                    resizableComponentView.pinching = true;

                    // Update selected component overlaps
                    this.updateOverlaps((View) resizableComponentView);

                    // Track other changes for the base view
                    this.hasChanges = true;
                }
            }
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            if (this.currentEditedComponent instanceof ResizableComponentView) {
                ResizableComponentView resizableComponentView = (ResizableComponentView) this.currentEditedComponent;

                // After scale no need to consider pinching anymore
                resizableComponentView.pinching = false;
            }
        }

        // Always consumes the event, so the layout keeps receiving the rest of any gesture that
        // reaches it.
        return true;
    }

    //region Interfaces
    public interface DragSurfaceListener {
        void onSelected();

        /**
         * Receives true when the checked view overlaps any child that is not an EditBar.
         */
        void onOverlapChanged(boolean haveOverlap);
    }

    /**
     * Components inside the drag surface must implement these methods
     * to be taken into account by the overlap updates
     */
    public interface DragSurfaceChild {
        /**
         * The four edges are combined into a Rect in left, top, right, bottom order for the
         * overlap tests.
         */
        void setOverlapping(boolean status);

        int getRightOfView();

        int getLeftOfView();

        int getTopOfView();

        int getBottomOfView();
    }

    /**
     * Editable components inside the drag surface must implement these methods
     */
    public interface EditableComponent {
        void setDragMode(DragMode mode);

        void setEditStatus(boolean isEdit);

        boolean isEditing();

        void setGridCellSize(int gridCellSize);

        /**
         * Supplies the saved profile's position and current size; getInitialSize supplies the
         * other size pair.
         */
        Rect getBounds();

        Point getInitialSize();

        GamepadComponentType getComponentType();
    }
    //endregion
}
