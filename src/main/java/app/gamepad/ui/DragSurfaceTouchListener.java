/*
 * Routes touches on the surface's components. A move or down event on the component being edited
 * either drives a pinch resize (two pointers on a ResizableComponentView) or moves the view, and
 * then overlaps are recomputed and the surface is marked as changed. The pinching flag on the view
 * links the two paths: once a two-finger event sets it, single-finger moves are ignored until
 * ACTION_UP clears it, so the remaining finger does not drag the view after a pinch.
 */
package app.gamepad.ui;

import android.view.MotionEvent;
import android.view.View;

import com.bellarex.customgamepad.customization.DragSurfaceLayout;

/**
 * Handles dragging and pinch resizing of the currently edited component on the surface.
 */
public final class DragSurfaceTouchListener implements View.OnTouchListener {

    public final DragSurfaceLayout surface;

    public DragSurfaceTouchListener(DragSurfaceLayout surface) {
        this.surface = surface;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only move or down events on the component currently being edited are consumed
        if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) && surface.currentEditedComponent == view) {
            if (view instanceof ResizableComponentView) {
                ResizableComponentView componentView = (ResizableComponentView) view;
                // Exactly two pointers count as a pinch; with three or more, the event falls
                // through to the pinching check.
                if (event.getPointerCount() == 2) {
                    componentView.scaleDetector.onTouchEvent(event);
                    componentView.pinching = true;
                } else if (!componentView.pinching) {
                    surface.moveComponent(view, event);
                }
            } else {
                surface.moveComponent(view, event);
            }

            // Overlaps are updated after resizes as well as moves, since a size change can also
            // create or remove overlaps.
            surface.updateOverlaps(view);
            surface.hasChanges = true;

            return true;
        }

        // ACTION_UP may arrive on a view that is not resizable; in that case the edited
        // component's flag is cleared instead.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (view instanceof ResizableComponentView) {
                ((ResizableComponentView) view).pinching = false;
            } else {
                DragSurfaceLayout.EditableComponent currentComponent = surface.currentEditedComponent;
                if (currentComponent instanceof ResizableComponentView) {
                    ((ResizableComponentView) currentComponent).pinching = false;
                }
            }
        }

        // Every other event is left unconsumed, including ACTION_UP and events on views that are
        // not being edited.
        return false;
    }
}
