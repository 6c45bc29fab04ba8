/*
 * Maps an animation fraction onto an evenly spaced table of samples by blending the two entries on
 * either side of the input.
 */
package app.animation2;

import app.math.MathUtil;

import android.view.animation.Interpolator;

public abstract class LookupInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public LookupInterpolator(final float[] values) {
        this.values = values;
        // Width of one segment between neighbouring entries, so five entries give 0.25; the table
        // needs at least two entries.
        this.step = 1.0F / (this.values.length - 1);
    }

    @Override
    public final float getInterpolation(final float input) {
        // Inputs at or beyond the ends return exactly 0 or 1, not the first or last table entry.
        if (input >= 1.0F ) {
            return 1.0F;
        }
        if (input <= 0.0F) {
            return 0.0F;
        }
        // Example with five entries and input 0.6: index 2, segment begins at 0.5, delta 0.1,
        // balance 0.4; the min keeps index plus one inside the array.
        final int baseIndex = Math.min((int)(input * (this.values.length - 1)), this.values.length - 2);
        final float segmentBegin = this.step * baseIndex;
        final float delta = input - segmentBegin;
        final float balance = delta / this.step;
        return MathUtil.interpolate(this.values[baseIndex + 1], this.values[baseIndex], balance, this.values[baseIndex]);
    }
}
