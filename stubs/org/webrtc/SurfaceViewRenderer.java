// Stand-in for org.webrtc.SurfaceViewRenderer of the native WebRTC library: a SurfaceView that takes the
// frames of a video track, reports the first frame and size changes, and keeps the video's aspect ratio.
package org.webrtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private RendererCommon.RendererEvents rendererEvents;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private volatile boolean initialized;
    private boolean firstFrameRendered;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private long framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * sharedContext is ignored in this stub, while the library's renderer sets up its EGL drawing
     * on that context.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        this.rendererEvents = rendererEvents;
        synchronized (this) {
            firstFrameRendered = false;
            frameWidth = 0;
            frameHeight = 0;
        }
        initialized = true;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    public synchronized long getFramesRendered() {
        return framesRendered;
    }

    public void release() {
        initialized = false;
        rendererEvents = null;
    }

    /**
     * This stub only counts frames and tracks their size and rotation; nothing is drawn on the
     * surface. The library's renderer draws each frame with OpenGL ES.
     */
    @Override
    public void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        RendererCommon.RendererEvents events = rendererEvents;
        boolean first;
        boolean resized;
        synchronized (this) {
            framesRendered++;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            resized = frame.getRotatedWidth() != frameWidth || frame.getRotatedHeight() != frameHeight || frame.getRotation() != frameRotation;
            frameWidth = frame.getRotatedWidth();
            frameHeight = frame.getRotatedHeight();
            frameRotation = frame.getRotation();
        }
        if (events != null && first) {
            events.onFirstFrameRendered();
        }
        if (resized) {
            if (events != null) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
            }
            uiHandler.post(this::requestLayout);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(Integer.MAX_VALUE, widthSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightSpec);
        int videoWidth;
        int videoHeight;
        synchronized (this) {
            videoWidth = frameWidth;
            videoHeight = frameHeight;
        }
        if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0 || scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
            setMeasuredDimension(width, height);
            return;
        }
        float videoAspect = videoWidth / (float) videoHeight;
        if (width / (float) height > videoAspect) {
            setMeasuredDimension(Math.round(height * videoAspect), height);
        } else {
            setMeasuredDimension(width, Math.round(width / videoAspect));
        }
    }
}
