package render;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the fast rendering engine's decoder draws on. Its size follows the video format:
 * stretchToFill fills the space; otherwise a video size set with a height/width aspectRatio
 * covers the space (cropping), and a width/height aspectRatio alone fits the video inside it.
 */
public class FastSurfaceRenderer extends SurfaceView {
    public boolean stretchToFill;
    public double aspectRatio;
    public double targetWidth;
    public double targetHeight;
    public double videoWidth;
    public double videoHeight;

    public FastSurfaceRenderer(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (stretchToFill || aspectRatio <= 0.0 || width == 0 || height == 0) {
            setMeasuredDimension(width, height);
            return;
        }
        if (videoWidth > 0.0 && videoHeight > 0.0) {
            int coverHeight = (int) Math.round(width * aspectRatio);
            if (coverHeight >= height) {
                setMeasuredDimension(width, coverHeight);
            } else {
                setMeasuredDimension((int) Math.round(height / aspectRatio), height);
            }
            return;
        }
        if ((double) width / height > aspectRatio) {
            setMeasuredDimension((int) Math.round(height * aspectRatio), height);
        } else {
            setMeasuredDimension(width, (int) Math.round(width / aspectRatio));
        }
    }
}
