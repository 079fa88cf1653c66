/*
 * Interpolator built from a table of evenly spaced samples: inputs at or beyond the ends return 0
 * or 1, and any other input blends the two samples around it.
 */
package app.animation;

import android.view.animation.Interpolator;

import app.util.Helpers;

public abstract class LookupInterpolator implements Interpolator {

    public final float step;
    public final float[] values;

    public LookupInterpolator(float[] values) {
        this.values = values;
        step = 1f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float input) {
        if (input >= 1f) {
            return 1f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // With 5 values (step 0.25), input 0.6 gives idx 2 and fraction (0.6 - 0.5) / 0.25 = 0.4;
        // the cap at length - 2 keeps idx + 1 inside the table.
        int idx = Math.min((int)(input * (values.length - 1)), values.length - 2);
        float start = values[idx];
        return Helpers.scaleAndOffset(values[idx + 1], start, (input - idx * step) / step, start);
    }

}
