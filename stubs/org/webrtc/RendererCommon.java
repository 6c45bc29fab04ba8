// Stand-in for org.webrtc.RendererCommon of the native WebRTC library.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    /** Only the first-frame event, as the customised build offers it. */
    public interface SimpleRendererEvents {
        void onFirstFrameRendered();
    }
}
