/*
 * Walks a view tree depth-first and sets each valid SurfaceView surface's frame rate to the rate
 * its display reports.
 */
package display;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks for the display's highest refresh rate on the surfaces in a view tree.
 */
public final class SurfaceFrameRateUtils {

    public static void apply(View view) {
        // Surface.setFrameRate exists only from API 30 (R), so older devices return before any
        // surface is touched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || view == null) {
            return;
        }
        if (view instanceof SurfaceView) {
            SurfaceView surfaceView = (SurfaceView) view;
            Surface surface = surfaceView.getHolder().getSurface();
            // A surface that is not yet created, or a view not attached to a display, is skipped
            // and gets no rate.
            if (surface != null && surface.isValid() && view.getDisplay() != null) {
                setSurfaceFrameRate(surface, view.getDisplay().getRefreshRate());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i));
            }
        }
    }

    public static void setSurfaceFrameRate(Surface surface, float frameRate) {
        surface.setFrameRate(frameRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
    }
}
