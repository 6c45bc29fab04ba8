// Stand-in for org.webrtc.VideoCodecInfo of the native WebRTC library.
package org.webrtc;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class VideoCodecInfo {
    public final String name;
    public final Map<String, String> params;

    public VideoCodecInfo(String name, Map<String, String> params) {
        this.name = name;
        // A null map becomes an empty one in this stub, while the library's class stores params
        // exactly as given.
        this.params = params == null ? new HashMap<>() : params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VideoCodecInfo)) return false;
        VideoCodecInfo that = (VideoCodecInfo) o;
        return name.equalsIgnoreCase(that.name) && params.equals(that.params);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name.toUpperCase(java.util.Locale.ROOT), params);
    }

    @Override
    public String toString() {
        return name + params;
    }
}
