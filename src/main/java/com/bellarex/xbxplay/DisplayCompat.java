/*
 * Static wrappers that pass their arguments on to audio device, text layout and window parameter
 * calls.
 */
package com.bellarex.xbxplay;

import android.media.AudioDeviceInfo;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.view.WindowManager;

public final class DisplayCompat {

    public static void getDeviceId(AudioDeviceInfo info) {
        info.getId();
    }

    /**
     * Sets the text direction on the builder, which applies to the layouts it builds afterwards.
     */
    public static void setTextDirection(StaticLayout.Builder what, TextDirectionHeuristic textDirection) {
        what.setTextDirection(textDirection);
    }

    /**
     * Only the params object changes; a window picks up the mode id when these params are applied
     * to it.
     */
    public static void setPreferredDisplayMode(WindowManager.LayoutParams lp, int modeId) {
        lp.preferredDisplayModeId = modeId;
    }
}
