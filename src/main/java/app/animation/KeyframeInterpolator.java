/*
 * Maps an animation's linear play time to an eased value through the Interpolator contract. The
 * constructor shown always sets mode 2, which takes the default branch. That branch splits play
 * time at the key times in values, runs the wrapped PathInterpolator on the fraction inside the
 * matching segment, and maps the result back into that segment. Modes 0 and 1 instead read source
 * as a float array of outputs paired with the key times. They blend the two outputs that bracket
 * the play time with MathUtil.lerp.
 */
package app.animation;

import app.math.MathUtil;

import android.animation.TimeInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public final class KeyframeInterpolator implements Interpolator {

    /**
     * Selects the branch in getInterpolation: 0 and 1 run identical keyframe-table code, and any
     * other value wraps a TimeInterpolator.
     */
    public final int mode;

    /**
     * Either a TimeInterpolator (default mode) or a float array of outputs (modes 0 and 1); it is
     * cast at each use, so the wrong type for the mode throws ClassCastException.
     */
    public final Object source;

    /**
     * Key times in play-time units; both the binary search and the segment walk assume they are in
     * ascending order.
     */
    public float[] values;

    public KeyframeInterpolator(PathInterpolator pathInterpolator, float[] keyTimes) {
        this.mode = 2;
        this.source = pathInterpolator;
        this.values = keyTimes;
    }

    @Override
    public final float getInterpolation(float playTime) {
        int currentMode = this.mode;
        float progress = 1.0f;
        int low = 0;
        switch (currentMode) {
            case 0:
                // Times at or below 0 give 0, and times at or above 1 keep the initial 1, without
                // reading the key times.
                if (playTime <= 0.0f) {
                    progress = 0.0f;
                } else if (!(playTime >= 1.0f)) {
                    int high = this.values.length - 1;
                    // binary search for the keyframe segment containing playTime
                    while (high - low > 1) {
                        int mid = (low + high) / 2;
                        if (playTime < this.values[mid]) {
                            high = mid;
                        } else {
                            low = mid;
                        }
                    }
                    float[] times = this.values;
                    float span = times[high] - times[low];
                    // A zero-length segment, from two equal key times, returns the output at low
                    // instead of dividing by zero.
                    if (span != 0.0f) {
                        float[] outputs = (float[]) this.source;
                        float startValue = outputs[low];
                        // The fraction is the position inside the segment: time 0.5 in segment
                        // 0.25 to 1 gives 0.25 / 0.75, about 0.33.
                        progress = MathUtil.lerp(outputs[high], startValue, (playTime - times[low]) / span, startValue);
                    } else {
                        progress = ((float[]) this.source)[low];
                    }
                }
                return progress;
            case 1:
                if (playTime <= 0.0f) {
                    progress = 0.0f;
                } else if (!(playTime >= 1.0f)) {
                    int high = this.values.length - 1;
                    // binary search for the keyframe segment containing playTime
                    while (high - low > 1) {
                        int mid = (low + high) / 2;
                        if (playTime < this.values[mid]) {
                            high = mid;
                        } else {
                            low = mid;
                        }
                    }
                    float[] times = this.values;
                    float span = times[high] - times[low];
                    if (span != 0.0f) {
                        float[] outputs = (float[]) this.source;
                        float startValue = outputs[low];
                        progress = MathUtil.lerp(outputs[high], startValue, (playTime - times[low]) / span, startValue);
                    } else {
                        progress = ((float[]) this.source)[low];
                    }
                }
                return progress;
            default:
                // With fewer than two key times there is no segment, so the wrapped interpolator
                // gets the raw play time.
                if (this.values.length > 1) {
                    float segmentStart;
                    float segmentEnd;
                    float span;
                    // find the segment containing playTime and interpolate within it
                    do {
                        float[] times = this.values;
                        // Reached only when no pair contains playTime, for example a time before
                        // the first or after the last key time.
                        if (low >= times.length - 1) {
                            return ((TimeInterpolator) this.source).getInterpolation(playTime);
                        }
                        segmentStart = times[low];
                        low++;
                        segmentEnd = times[low];
                        span = segmentEnd - segmentStart;
                    } while (!(playTime >= segmentStart) || !(playTime <= segmentEnd));
                    // For key times {0, 0.5, 1} and time 0.75, the segment is 0.5 to 1 and the
                    // local fraction is 0.5; if the path gives 0.6 there, the result is 0.6 * 0.5
                    // + 0.5 = 0.8.
                    return ((TimeInterpolator) this.source).getInterpolation((playTime - segmentStart) / span) * span + segmentStart;
                }
                return ((TimeInterpolator) this.source).getInterpolation(playTime);
        }
    }
}
