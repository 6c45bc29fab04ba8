/*
 * Holds two orientation choices: the device orientation type and the streaming orientation. Both
 * are set by resetToStandardValues and then read or changed through plain accessors.
 */
package com.bellarex.customgamepad.preference;

import com.bellarex.customgamepad.enumeration.OrientationType;
import com.bellarex.customgamepad.enumeration.StreamingOrientationType;

public class OrientationPreferenceModel {

    private OrientationType orientationType;
    private StreamingOrientationType streamingOrientationType;

    public OrientationPreferenceModel() {
        // Gson builds stored instances through this constructor, so a field missing from the saved
        // JSON keeps the value set here.
        resetToStandardValues();
    }

    /**
     * Standard pair: STANDARD_LANDSCAPE with LANDSCAPE streaming.
     */
    public void resetToStandardValues() {
        orientationType = OrientationType.STANDARD_LANDSCAPE;
        streamingOrientationType = StreamingOrientationType.LANDSCAPE;
    }

    public OrientationType getOrientationType() {
        return orientationType;
    }

    public void setOrientationType(OrientationType orientationType) {
        this.orientationType = orientationType;
    }

    public StreamingOrientationType getStreamingOrientationType() {
        return streamingOrientationType;
    }

    public void setStreamingOrientationType(StreamingOrientationType streamingOrientationType) {
        this.streamingOrientationType = streamingOrientationType;
    }
}
